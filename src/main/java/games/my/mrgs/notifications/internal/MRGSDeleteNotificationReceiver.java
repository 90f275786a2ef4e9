/*
 * Receives the broadcast for a dismissed local notification, reads its group id extra and, when
 * that id is not 0, clears that group's kept state in MRGSPushNotificationGrouping.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSLog;

/**
 * Told when the user dismisses a local notification: its group ends, so the next notification of
 * the group starts a new one.
 */
public class MRGSDeleteNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "MRGSDeleteNotificationReceiver";

    /**
     * The group id extra NotificationHelper's delete intent carries.
     */
    private static final String EXTRA_GROUP_ID = "group_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        final int groupId = intent.getIntExtra(EXTRA_GROUP_ID, 0);
        MRGSLog.d(TAG + " notification of group " + groupId + " dismissed");
        // 0 is both the no-group value and the fallback for a missing extra, so such a broadcast
        // is only logged.
        if (groupId != 0) {
            MRGSPushNotificationGrouping.instance(context).clear(groupId);
        }
    }
}
