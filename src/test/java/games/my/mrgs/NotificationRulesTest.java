/*
 * Checks three notification rules under Robolectric. A remote push that reaches
 * MRGSFirebaseMessagingService without the post permission is still passed to the remote delegate,
 * but no notification is posted. Adding a local push twice under one id leaves one alarm, and
 * removing it cancels that alarm. Local pushes are written to localPush.buf, and a newly built
 * NotificationCenterDefault reads them back and schedules them again. setUp starts the SDK through
 * SdkRun and keeps a shadow of the alarm manager, and every test reads its scheduled alarms.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.NotificationCenterDefault;
import games.my.mrgs.notifications.internal.NotificationDiagnosticInfo;
import games.my.mrgs.notifications.internal.OnShouldShowNotificationListenerWrapper;
import games.my.mrgs.notifications.internal.google.MRGSFirebaseMessagingService;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Rules notifications rest on: the post permission, removal, and keeping local pushes across restarts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    private Context context;
    /**
     * Shadow of the same AlarmManager the SDK schedules with, so adds, removals and the manual
     * cancel in the restart test all show up in getScheduledAlarms.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        // The SDK must be started before getAppContext is read; the context and alarm shadow below
        // depend on it.
        SdkRun.start();
        context = MRGService.getAppContext();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void pushIsNotPostedWhenThePermissionIsRefused() throws Exception {
        // Each delegate call is recorded as "id message", so push ref 31 with alert "Raid!"
        // becomes "31 Raid!".
        List<String> received = new ArrayList<>();
        MRGSNotificationCenter.getInstance().setRemoteDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                received.add(id + " " + message);
            }

            @Override
            public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
            }
        });
        // Moves the app to the background, where a push would otherwise be posted, so an empty
        // notification list shows that the missing permission blocked it. The app is paused and
        // stopped only if it is active.
        if (MRGService.getInstance().isAppActive()) {
            SdkRun.controller.pause().stop(); // in the background a push would be shown
        }

        // The service is built through Robolectric so that its create step runs before
        // onMessageReceived; "ref" supplies the id and the JSON in "aps" supplies the title and
        // alert.
        Robolectric.buildService(MRGSFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(Map.of(
                        "ref", "31", "aps", "{\"title\":\"Clan\",\"alert\":\"Raid!\"}")).build());
        // Runs the queued main-thread work so the delegate call lands before the asserts.
        SdkRun.idle();

        assertEquals(List.of("31 Raid!"), received);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The permission was never granted in this test, so the notification manager must hold
        // nothing even though the delegate was called.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushAddedTwiceUnderItsIdThenRemovedDoesNotFire() {
        grantPostNotifications();
        // Both adds use id 5, first at 3 s and then at 6 s from now; the second must replace the
        // first rather than schedule another alarm.
        MRGServiceCpp.addLocalPush(push(5, 3_000));
        MRGSPushNotification rescheduled = push(5, 6_000);
        MRGServiceCpp.addLocalPush(rescheduled);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The one remaining alarm fires at the later date, so the second add won.
        assertEquals(rescheduled.getDate().getTime(), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // Removal must both cancel the alarm and drop the stored push, which the next two asserts
        // check separately.
        MRGServiceCpp.removeLocalPush(5);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(MRGServiceCpp.getLocalPush(5));
    }

    @Test
    public void localPushesSurviveARestartThroughTheirFile() throws Exception {
        grantPostNotifications();
        MRGSPushNotification push = push(9, 60_000);
        MRGServiceCpp.addLocalPush(push);

        // localPush.buf under the writable app path holds a JSON array of strings, each one a JSON
        // object for one push with its "id".
        JSONArray saved = new JSONArray(Files.readString(Path.of(MRGSFileManager.getWritableAppPath(context), "localPush.buf")));
        assertEquals(1, saved.length());
        assertEquals(9, new JSONObject(saved.getString(0)).getInt("id"));

        // the device restarts: its alarms are gone, and the notifications module starts a new center
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Dropping the alarm by hand plays the part of the restart, so any alarm found afterwards
        // must come from the new center.
        alarmManager.cancel(alarms.getScheduledAlarms().get(0).operation);
        // Building a new center with app id, 1, Android and null params is what reads the file
        // back and reschedules the push; no other call is needed before the reads below.
        new NotificationCenterDefault(context, new MRGServiceParams(SdkRun.APP_ID, 1, MRGSPlatform.ANDROID, null),
                new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter(),
                new OnShouldShowNotificationListenerWrapper(),
                new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper(),
                NotificationDiagnosticInfo.class, null,
                new MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper());

        List<MRGSPushNotification> pushes = MRGServiceCpp.getAllLocalPushes();
        assertEquals(1, pushes.size());
        assertEquals("Message 9", pushes.get(0).getMessage());
        assertEquals("Title 9", pushes.get(0).getTitle());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The restored alarm keeps the original trigger time, so the date is taken from the file
        // and not recomputed from the restart time.
        assertEquals(push.getDate().getTime(), alarms.getScheduledAlarms().get(0).triggerAtTime);
    }

    /**
     * Tests that schedule local pushes grant POST_NOTIFICATIONS on the Robolectric application
     * first.
     */
    private static void grantPostNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Builds a local push due inMs from now, with message "Message id" and title "Title id";
     * push(9, 60_000) is due one minute ahead and reads back as "Message 9" and "Title 9".
     */
    private static MRGSPushNotification push(int id, long inMs) {
        MRGSPushNotification push = MRGSPushNotification.create("Message " + id, id, new Date(System.currentTimeMillis() + inMs));
        push.setTitle("Title " + id);
        return push;
    }
}
