/*
 * Hosts the showcase screen in full-screen mode. On creation and on every configuration change, it
 * builds a new fragment, wires a fresh presenter to it through the showcase singleton, and swaps
 * it into the content frame. Full-screen mode is reapplied, with a delay, whenever window focus
 * changes.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.utils.UiUtils;

public class ShowcaseActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * NEW_TASK lets this start from a non-activity context such as the application context.
     */
    public static void start(@NonNull Context context) {
        Intent starter = new Intent(context, ShowcaseActivity.class);
        starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingWindow();
        setContentView(R.layout.mrgs_activity_showcase);

        // The presenter must exist before the commit, because its constructor hands itself to the
        // fragment, and the fragment's onViewCreated needs it to start loading.
        ShowcaseFragment fragment = ShowcaseFragment.newInstance();
        ShowcasePresenter.newInstance(
                fragment,
                (MRGSShowcaseImpl) MRGSShowcase.getInstance()
        );

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, ShowcaseFragment.TAG)
                .commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        settingWindow();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Replacing the fragment inflates the layout again for the new configuration, with a new
        // presenter that loads from scratch.
        updateFragment();
    }

    private void updateFragment() {
        ShowcaseFragment fragment = ShowcaseFragment.newInstance();
        ShowcasePresenter.newInstance(
                fragment,
                (MRGSShowcaseImpl) MRGSShowcase.getInstance()
        );

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, ShowcaseFragment.TAG)
                .commit();
    }

    private void settingWindow() {
        // Applies full-screen mode 250 ms later on the main thread; each call queues its own
        // delayed run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.applyFullScreenMode(getWindow());
            }
        }, 250L);
    }
}
