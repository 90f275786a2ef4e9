/*
 * Shows the playable ad as a dialog fragment in a full-screen, title-less activity. start() copies
 * the caller's bundle into the launch intent. onCreate passes those extras unchanged to the
 * fragment as its arguments. On a recreate, onCreate leaves the fragment manager's restored dialog
 * alone. When there are no extras, it broadcasts an uncompleted result and finishes at once, so
 * whoever waits for the ad still gets an answer.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

/**
 * Hosts PlayableAdsFragment for a playable ad. The fragment gets the extras this activity was
 * started with as its arguments; its controller finishes this activity when the ad closes.
 */
public class PlayableAdsActivity extends Activity {

    /**
     * The same tag is used to add the dialog and to look it up, so at most one dialog is attached
     * per activity.
     */
    private static final String FRAGMENT_TAG = PlayableAdsController.class.getSimpleName();

    /**
     * Opens the ad over the given activity; bundle holds the controller's arguments (campaign
     * JSON and payload).
     */
    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, PlayableAdsActivity.class);
        // A null bundle starts the activity without extras, which onCreate then reports as an
        // uncompleted ad.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before any content is added, so this runs before
        // the fragment is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // After a recreate the fragment manager restores the dialog with its arguments, so a second
        // one is not added.
        if (savedInstanceState != null) {
            return;
        }

        Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            MRGSLog.vp("PlayableAdsActivity started without arguments");
            // The advert waits for a result, so the ad is reported as not completed.
            Intent sendBackIntent = new Intent(MRGSAdvertisingActivity.ACTION_CALLBACK);
            // Skipped is false and uncompleted is true: the ad failed to show, which is not the
            // user closing it.
            sendBackIntent.putExtra(MRGSAdvertisingActivity.SKIPPED, false);
            sendBackIntent.putExtra(MRGSAdvertisingActivity.UNCOMPLETED, true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(sendBackIntent);
            finish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // Even on a first create the tag is checked, so a dialog that is already attached is not
        // added twice.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            PlayableAdsFragment fragment = PlayableAdsFragment.newFragmentInstance();
            fragment.setArguments(arguments);
            fragment.show(fragmentManager, FRAGMENT_TAG);
        }
    }
}
