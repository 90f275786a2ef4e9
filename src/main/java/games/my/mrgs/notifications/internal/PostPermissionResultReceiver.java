/*
 * Turns the integer result sent by PostPermissionActivity into a boolean and passes it to a
 * MRGSNotificationPermissionListenerWrapper.
 */
package games.my.mrgs.notifications.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper;

/**
 * Carries the answer of PostPermissionActivity back to the center's permission listener, on the
 * main thread.
 */
final class PostPermissionResultReceiver extends ResultReceiver {

    /**
     * Result codes sent by PostPermissionActivity.answer; onReceiveResult treats every code other
     * than RESULT_GRANTED as denied.
     */
    static final int RESULT_DENIED = 0;
    static final int RESULT_GRANTED = 1;

    @NonNull
    private final MRGSNotificationPermissionListenerWrapper listener;

    PostPermissionResultReceiver(@NonNull MRGSNotificationPermissionListenerWrapper listener) {
        // Results sent through this receiver run on a handler of the main looper, whatever thread
        // sends them.
        super(new Handler(Looper.getMainLooper()));
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        final boolean granted = resultCode == RESULT_GRANTED;
        MRGSLog.d("Post notifications permission " + (granted ? "granted" : "denied"));
        listener.onGrandNotificationsResult(granted);
    }
}
