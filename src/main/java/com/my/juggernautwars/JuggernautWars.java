/*
 * Sets up the game's activity. It gives the SDKs the activity as context, starts the MRGS SDK with
 * credentials from system properties, and wires the rewarded-video listener, social events and
 * consent controller. It then installs an empty FrameLayout as content. After that it logs and
 * strips a notification id carried by the launching intent or a later one. When the expansion file
 * is absent from the app's obb folder, it starts LocalOBBDownloaderService with a ResultReceiver
 * that logs the outcome.
 */
package com.my.juggernautwars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

import com.my.mcsocial.AppEvents;

import games.my.mrgs.MRGServiceCpp;
import games.my.mrgs.ironsource.MRGSIronSource;
import ru.pelraro.games.mobile.MR;

/**
 * The launcher activity: it joins the game's Java parts and hands the native engine the view
 * that receives its touches.
 */
public class JuggernautWars extends Activity
{
    private static final String LOG_TAG = "[JuggernautWars]";
    private static final String NOTIFICATION_ID_KEY = "MRGSNotificationId";

    private FrameLayout rootLayout;
    private SupersonicRewardedVideoListener rewardedVideoListener;
    private MRGSDidomiController didomiController;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MR.setContext(this);
        // The SDK starts through the engine bridge, with the app id and secret from settings (Java
        // system properties), so that the bridge's server-data and billing delegates are set.
        MRGServiceCpp.init(this, System.getProperty("mrgs.appId", ""), System.getProperty("mrgs.secret", ""));
        // IronSource's rewarded videos report to the game's listener through the SDK's proxy.
        rewardedVideoListener = new SupersonicRewardedVideoListener();
        MRGSIronSource.setLevelPlayRewardedVideoListener(rewardedVideoListener);
        // The game's Facebook app events go through the social bridge's logger.
        AppEvents.onCreate(getApplication(), this);
        // The consent notice is shown once the consent SDK is ready.
        didomiController = new MRGSDidomiController();
        // The ready callback reads the didomiController field, which is already assigned by the
        // time the controller can call back. The acquired callback only logs the consent status.
        didomiController.onCreate(this, this, () -> didomiController.showNotice(),
                () -> Log.v(LOG_TAG, "consent acquired " + MRGSDidomiController.getConsentStatus()));

        // getRootLayout answers null until onCreate reaches this line.
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        // Handles the extra of the launch intent; intents that arrive later come through
        // onNewIntent.
        handleNotificationIntent(getIntent());
        downloadObbIfNeeded();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the new one, whose extra
        // handleNotificationIntent then removes.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * The game was opened from a notification (the quick reply popup passes 14 when the native
     * library is missing): the id is logged and the extra consumed so that it is handled once.
     */
    private void handleNotificationIntent(Intent intent)
    {
        if (intent == null || !intent.hasExtra(NOTIFICATION_ID_KEY)) {
            return;
        }
        // The 0 default is reached only when the extra is present but not stored as an int.
        int notificationId = intent.getIntExtra(NOTIFICATION_ID_KEY, 0);
        Log.v(LOG_TAG, "opened from notification " + notificationId);
        intent.removeExtra(NOTIFICATION_ID_KEY);
    }

    /** Starts LocalOBBDownloaderService when the expansion file is not in the shared obb folder yet. */
    private void downloadObbIfNeeded()
    {
        // Only this exact file name is checked; any other file in the obb folder does not stop the
        // download.
        File obb = new File(getObbDir(), "main.10002911." + getPackageName() + ".obb");
        if (obb.exists()) {
            return;
        }
        Intent intent = new Intent(this, LocalOBBDownloaderService.class);
        // With a null Handler, onReceiveResult runs on whichever thread the service sends the
        // result from.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.v(LOG_TAG, "obb download " + resultCode + " " + resultData);
            }
        });
        startService(intent);
    }

    /** The view that receives the touches the native keyboard dialog passes through. */
    public View getRootLayout()
    {
        return rootLayout;
    }

    /** Throws UnsatisfiedLinkError when the game's native library is not loaded. */
    static native void nativeCheckLibrary();
}
