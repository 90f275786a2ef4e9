/*
 * Hosts a web dialog in a Custom Tab and relays the redirect that ends it. createIntent packs the
 * dialog type and its parameters. onCreate builds the matching controller from them, or from saved
 * state, and opens the tab only on a fresh start. Redirect intents pass through tryHandleRedirect
 * to the controller, which closes the activity through dismiss. A cancel reported by the tab is
 * held back briefly so that a redirect right behind it can win, and a finishing activity with no
 * result still answers with a cancel.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * Hosts a Facebook web dialog (login or app request) in a Custom Tab. The dialog ends with a
 * redirect to the app's Facebook address (fbconnect://cct.{appId}...), which arrives here as a VIEW
 * deep link, through onNewIntent, or through onCreate after recreation, and is handed to the
 * controller.
 */
public final class FacebookCustomTabActivity extends Activity implements WebViewInterface {

    /**
     * Extra keys and the two dialog types; createController recognizes only CONTROLLER_LOGIN and
     * CONTROLLER_GAME_REQUEST.
     */
    static final String EXTRA_PARAMS = FacebookCustomTabActivity.class.getSimpleName() + ".extra_params";
    static final String EXTRA_CONTROLLER = FacebookCustomTabActivity.class.getSimpleName() + ".extra_controller";
    static final String CONTROLLER_LOGIN = "login";
    static final String CONTROLLER_GAME_REQUEST = "game_request";

    /**
     * onActivityResult uses this code to tell the tab's own result from others.
     */
    private static final int REQUEST_CODE = 1895;
    /**
     * Delay in milliseconds given to postDelayed for the postponed cancel.
     */
    private static final long POSTPONE_TIME_DEFAULT = 100;

    /**
     * Bound to the main looper, so the postponed dismiss runs on the UI thread and can be removed
     * from onNewIntent and onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private Runnable postponedDismiss;
    @Nullable
    private WebViewController controller;
    @Nullable
    private String controllerType;

    @NonNull
    static Intent createIntent(@NonNull Context context, @NonNull String controllerType, @NonNull Bundle params) {
        final Intent intent = new Intent(context, FacebookCustomTabActivity.class);
        intent.putExtra(EXTRA_CONTROLLER, controllerType);
        intent.putExtra(EXTRA_PARAMS, params);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook FacebookCustomTabActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Rebuilt after the process was killed; the tab is still open, so it is not opened
            // again.
            controllerType = savedInstanceState.getString(EXTRA_CONTROLLER);
            controller = createController(controllerType, savedInstanceState);
        } else {
            final Bundle params = getIntent().getBundleExtra(EXTRA_PARAMS);
            controllerType = getIntent().getStringExtra(EXTRA_CONTROLLER);
            // Without parameters the activity finishes before any controller exists, so onDestroy
            // sends no cancel.
            if (params == null || params.isEmpty()) {
                MRGSLog.vp("MRGSFacebook FacebookCustomTabActivity extras can't be null or empty");
                finish();
                return;
            }
            controller = createController(controllerType, params);
            if (controller != null) {
                // Opening the tab for a result is what makes its close arrive in onActivityResult.
                new CustomTab(controller.getUrl()).openCustomTabForResult(this, REQUEST_CODE);
            }
        }

        if (controller == null) {
            MRGSLog.vp("MRGSFacebook FacebookCustomTabActivity unknown dialog: " + controllerType);
            finish();
            return;
        }

        // An intent that is already the VIEW redirect is handled here; the launch intent from
        // createIntent carries no action and is ignored.
        tryHandleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook FacebookCustomTabActivity onNewIntent " + intent);
        // The redirect arrives right after the tab reports its close; the pending cancel is
        // dropped so the result is not lost.
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        // Keeping the newest intent makes getIntent return the redirect after this point.
        setIntent(intent);
        tryHandleRedirect(intent);
    }

    private void tryHandleRedirect(@NonNull Intent intent) {
        if (controller != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            final String url = intent.getDataString();
            MRGSLog.vp("MRGSFacebook FacebookCustomTabActivity redirect " + url);
            if (url != null) {
                controller.shouldOverrideUrlLoading(url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel goes out right away here, before destruction; a later dismiss from onDestroy
        // finds the controller already answered.
        super.onBackPressed();
        if (controller != null) {
            controller.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (controller != null) {
            // The type is saved only alongside a controller, because onCreate needs it after
            // recreation to pick the same controller.
            outState.putString(EXTRA_CONTROLLER, controllerType);
            controller.saveStateToBundle(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The tab always reports a cancel, also when it closed because of the redirect, so the
        // dismiss waits a little for onNewIntent.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && !isFinishing()) {
            postponedDismiss = () -> {
                // Cleared first so that onNewIntent and onDestroy do not try to remove a task that
                // has already run.
                postponedDismiss = null;
                if (controller != null) {
                    controller.dismiss();
                }
                dismiss();
            };
            handler.postDelayed(postponedDismiss, POSTPONE_TIME_DEFAULT);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the task keeps it from running on a destroyed activity.
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        // Leaving for good without a result still answers the caller, as a cancel; a controller
        // that already answered ignores it.
        if (isFinishing() && controller != null) {
            controller.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        // The guard avoids a second finish when the controller and the postponed task both
        // dismiss.
        if (!isFinishing()) {
            finish();
        }
    }

    @Nullable
    private WebViewController createController(@Nullable String type, @NonNull Bundle params) {
        // A null or unknown type gives null, which onCreate logs as an unknown dialog before
        // finishing.
        if (CONTROLLER_LOGIN.equals(type)) {
            return new LoginController(this, params);
        } else if (CONTROLLER_GAME_REQUEST.equals(type)) {
            return new GameRequestController(this, params);
        }
        return null;
    }
}
