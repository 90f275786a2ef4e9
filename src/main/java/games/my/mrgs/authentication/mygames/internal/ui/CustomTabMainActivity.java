/*
 * Drives the MY.GAMES login through a Custom Tab and receives the redirect back as a deep link
 * intent. A MyGamesLoginController is built from launch extras or restored saved state, the tab
 * opens its URL, and any ACTION_VIEW intent is passed to the controller's
 * shouldOverrideUrlLoading. When the tab returns cancelled, dismissal is delayed briefly and
 * cancelled if a new intent arrives in that window, so a redirect that lands right after the tab
 * closes is still handled.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

public final class CustomTabMainActivity extends Activity implements WebViewInterface {

  public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
  /**
   * Must match between openCustomTabForResult and the check in onActivityResult.
   */
  private static final int REQUEST_CODE = 1894;
  /**
   * Delay in milliseconds for Handler.postDelayed before a cancelled tab result closes the login.
   */
  private static final long POSTPONE_TIME_DEFAULT = 100;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Runnable postponedDismiss;
  private WebViewController webViewController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
    super.onCreate(savedInstanceState);

    // Recreate controller (in case if activity was killed)
    if (savedInstanceState != null) {
      webViewController = createController(savedInstanceState);
    } else {
      final Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
      // Without parameters there is no URL to open, so the activity closes at once.
      if (params == null || params.isEmpty()) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
        finish();
        return;
      }
      webViewController = createController(params);

      new CustomTab(webViewController.getUrl())
          .openCustomTabForResult(this, REQUEST_CODE);
    }

    // Try to recreate state (in case if activity was killed and app was opened
    // by deep link)
    tryHandleLogin(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);

    if (postponedDismiss != null) {
      // A deep link arriving during the delay means the tab closed because of the redirect, not
      // because the user cancelled, so the pending dismissal is dropped.
      handler.removeCallbacks(postponedDismiss);
      postponedDismiss = null;
    }

    super.onNewIntent(intent);
    tryHandleLogin(intent);
  }

  private void tryHandleLogin(final Intent intent) {
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      final String url = intent.getDataString();
      MRGSLog.vp("MRGSMyGames CustomTabMainActivity tryHandleLogin " + url);
      webViewController.shouldOverrideUrlLoading(url);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The controller is told about the cancellation after the activity starts finishing.
    webViewController.dismiss();
  }

  @NonNull
  private WebViewController createController(Bundle params) {
    return new MyGamesLoginController(this, params);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Lets onCreate rebuild an equal controller if the process is killed while the tab is open.
    webViewController.saveStateToBundle(outState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The isFinishing check skips scheduling when the activity is already closing.
    if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && !isFinishing()) {
      postponedDismiss = () -> {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + resultCode);
        webViewController.dismiss();
        dismiss();
      };
      handler.postDelayed(postponedDismiss, POSTPONE_TIME_DEFAULT);
    }
  }

  @Override
  public void dismiss() {
    // Guards against finishing twice when both the controller and the delayed dismissal call this.
    if (!isFinishing()) {
      finish();
    }
  }
}
