/*
 * A DialogFragment base whose onCreate turns cancelling off, so a back press or a touch outside
 * never closes the ad dialog by itself and subclasses need not repeat the call.
 */
package games.my.mrgs.advertising.internal;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Base of the full-screen ad dialogs (static, video and playable). Each subclass builds its own
 * Dialog and routes the back key to its controller; this base makes sure the dialog can not be
 * cancelled any other way (such as a touch outside), so an ad only closes through its controller,
 * which also reports the result.
 */
public abstract class AdsBaseFragment extends DialogFragment {

    /**
     * Fragments are recreated by the framework through this constructor, with their arguments.
     */
    public AdsBaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate. The flag is kept on the fragment, so a dialog built later
        // in onCreateDialog still gets it.
        setCancelable(false);
    }
}
