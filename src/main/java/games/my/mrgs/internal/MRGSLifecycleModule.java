/*
 * Gives modules empty lifecycle hooks, so a subclass overrides only the events it needs. The SDK
 * calls the per-activity pair and the foreground and background pair separately.
 */
package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module that follows the application's lifecycle: onStart and onStop for every activity,
 * onAppStart and onAppStop when the application comes to the foreground or goes to the
 * background. Each hook does nothing unless overridden.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onAppStart(Activity activity) {
    }

    public void onAppStop(Activity activity) {
    }
}
