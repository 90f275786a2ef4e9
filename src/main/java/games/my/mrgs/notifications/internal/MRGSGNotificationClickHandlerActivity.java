/*
 * Handles a tap in three steps: handleClick, then openApp, then finish. handleClick reads the
 * notification's extras and makes sure the notification center is started before using it. It
 * sends local taps through the grouping state to the center's delegates, and server taps to the
 * static remote delegate followed by a click report. onCreate skips handleClick when the activity
 * is restored from saved state, while onNewIntent handles every new tap.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegate;
import games.my.mrgs.notifications.internal.NotificationHelper.MRGSNotification;
import games.my.mrgs.utils.MRGSJson;

import java.util.List;

/**
 * Opened by a tap on a notification (its content intent, made by NotificationHelper), without a
 * window of its own: it tells the delegate (clickOnNotification; for a local group shown as one
 * notification, the group delegate with every payload of the group), reports the tap on a server
 * notification, then brings the app's launcher activity up with the notification's extras
 * ("MRGSNotificationId", ...) and finishes.
 */
public class MRGSGNotificationClickHandlerActivity extends Activity {

    private static final String TAG = "MRGSGNotificationClickHandlerActivity";

    /**
     * The extra NotificationHelper sets to true on the content intent of local notifications.
     */
    private static final String EXTRA_IS_LOCAL = "MRGSNotificationIsLocal";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity was recreated, and its tap was already
        // reported, so only openApp runs again.
        if (savedInstanceState == null) {
            handleClick(getIntent());
        }
        openApp(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest tap rather than the one that
        // first created the activity.
        setIntent(intent);
        handleClick(intent);
        openApp(intent);
        finish();
    }

    private void handleClick(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        final int id = intent.getIntExtra(MRGSNotification.MRGS_NOTIFICATION_ID_KEY, 0);
        final String title = intent.getStringExtra(MRGSNotification.MRGS_NOTIFICATION_TITLE_KEY);
        final String message = intent.getStringExtra(MRGSNotification.MRGS_NOTIFICATION_MESSAGE_KEY);
        final MRGSMap payload = payload(intent.getStringExtra(MRGSNotification.MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY));
        // A missing flag reads as false, so an intent without it is treated as a server tap.
        final boolean isLocal = intent.getBooleanExtra(EXTRA_IS_LOCAL, false);
        MRGSLog.d(TAG + " tap on " + (isLocal ? "local" : "server") + " notification " + id);

        // The center has to exist before its delegates are read. If starting it fails, the tap is
        // not reported, but openApp still runs afterwards.
        try {
            MRGSNotificationsModule.ensureCenter(this);
        } catch (RuntimeException e) {
            MRGSLog.error(TAG + " notification center did not start, tap on " + id + " not reported", e);
            return;
        }

        if (isLocal) {
            final int groupId = intent.getIntExtra(MRGSNotification.MRGS_NOTIFICATION_GROUP_ID_KEY, 0);
            final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(this);
            final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
            if (grouping.isGroupVisible(groupId)) {
                // The payloads are read before clear, because clear drops the group's kept state.
                // The game then gets one group callback carrying every payload of the group.
                final List<MRGSMap> payloads = grouping.getGroupPayloads(groupId);
                grouping.clear(groupId);
                center.getLocalGroupDelegate().clickOnNotificationGroup(groupId, payloads);
            } else {
                // The group is cleared here as well, so the next notification with this group id
                // starts a new group.
                grouping.clear(groupId);
                final MRGSPushNotificationDelegate delegate = center.getLocalDelegate();
                if (delegate != null) {
                    delegate.clickOnNotification(id, title, message, payload, true);
                }
            }
        } else {
            final MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                delegate.clickOnNotification(id, title, message, payload, false);
            } else {
                MRGSLog.d(TAG + " no remote delegate, tap on " + id + " not reported to the game");
            }
            // The click is tracked whether or not a remote delegate received it.
            NotificationTracker.trackClick(id);
        }
    }

    /**
     * Brings the app up (its launcher activity, in its task) with the notification's extras.
     */
    private void openApp(@Nullable Intent intent) {
        // The launch intent is null when the app declares no launcher activity, and then nothing
        // is opened.
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            MRGSLog.d(TAG + " the app has no launcher activity");
            return;
        }
        if (intent != null && intent.getExtras() != null) {
            // All extras are copied, so the launcher activity sees the same keys the
            // notification's content intent carried.
            launch.putExtras(intent.getExtras());
        }
        // NEW_TASK together with RESET_TASK_IF_NEEDED brings the app's existing task forward
        // rather than starting the launcher activity inside this activity's task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launch);
    }

    @NonNull
    private static MRGSMap payload(@Nullable String json) {
        if (json == null) {
            return new MRGSMap();
        }
        final MRGSMap payload = MRGSJson.mapWithString(json);
        return payload != null ? payload : new MRGSMap();
    }
}
