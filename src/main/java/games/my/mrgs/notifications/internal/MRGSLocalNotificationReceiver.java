/*
 * Handles the broadcast a scheduled local notification fires when its time comes. It first makes
 * sure a notification center runs in this process, because the app may not have been running. It
 * then rebuilds the notification from the intent's extras and either shows it or only drops its
 * scheduled entry. If the center cannot start, the alarm is logged and ignored.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.MRGSNotificationCenter;

/**
 * Receives a local notification's alarm (the intent NotificationUtils.newLocalNotificationIntent
 * made): the local delegate is told (receivedNotification, isLocal true), the notification is
 * posted unless the app decides otherwise, and it is removed from the scheduled ones. With local
 * notifications off it is only removed.
 */
public class MRGSLocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "MRGSLocalNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id extra reads as 0, so the log lines and the removal below then refer to id
        // 0.
        final int id = intent.getIntExtra(NotificationHelper.MRGSNotification.MRGS_NOTIFICATION_ID_KEY, 0);
        MRGSLog.d(TAG + " alarm of local notification " + id);
        try {
            // This must run before makeLocal and before MRGSNotificationCenter.getInstance(),
            // which both need a running center.
            MRGSNotificationsModule.ensureCenter(context);
        } catch (RuntimeException e) {
            MRGSLog.error(TAG + " notification center did not start, local notification " + id + " dropped", e);
            // Nothing is removed here, so the scheduled entry outlives an alarm that could not be
            // handled.
            return;
        }
        final NotificationHelper.MRGSNotification notification = NotificationHelper.makeLocal(context, intent);
        if (notification != null) {
            // show() tells the delegate, posts the notification and removes the scheduled entry.
            notification.show();
        } else {
            // Without a notification, show() never runs, so the scheduled entry is removed here to
            // keep it from lingering.
            MRGSNotificationCenter.getInstance().removeLocalPush(id);
        }
    }
}
