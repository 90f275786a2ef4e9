/*
 * Checks local notifications end to end through MRGServiceCpp's static calls in a Robolectric app.
 * A push file is written first, then the SDK starts and is expected to have read it. A recording
 * delegate is installed and a channel is created. Two pushes are added and one is removed, which
 * leaves exactly one RTC_WAKEUP alarm. Firing that alarm while the game is stopped must reach the
 * delegate once, post one notification on the channel, and empty the push list.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Local notifications as the engine bridge drives them (MRGServiceCpp's local push calls). */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    /**
     * One string per delegate callback, in call order; the final assertion compares the whole
     * list, so any extra callback, such as a click, fails the test.
     */
    private final List<String> delegateCalls = new ArrayList<>();

    @Test
    public void localPushesAreScheduledListedRemovedAndShownAtTheirTime() throws Exception {
        // Granted before anything is shown, so the posted-notification assertions at the end are
        // not affected by a denied permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A push saved by an earlier run, after an entry that can not be read.
        MRGSList saved = new MRGSList();
        // The unreadable first entry checks that loading skips it and still reads the push with id
        // 9 after it.
        saved.add("not a notification");
        saved.add(push(9, "Saved", 60_000).getJson());
        // Written before SdkRun.start, because the next assertions expect this file to have been
        // read when the SDK started.
        saved.save(MRGSFileManager.getWritableAppPath(RuntimeEnvironment.getApplication()) + "localPush.buf");
        SdkRun.start();
        Context context = MRGService.getAppContext();
        assertEquals("Saved", MRGServiceCpp.getLocalPush(9).getMessage());
        // Removed so that the later count of 2 and the single scheduled alarm cover only the
        // pushes this test adds.
        MRGServiceCpp.removeLocalPush(9);
        // as MRGServiceCpp.initLocalPush, with a recording delegate in place of its PushDelegate
        MRGSNotificationCenter.getInstance().setLocalDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                delegateCalls.add("received " + id + " " + title + " " + message + " " + payload.asJsonString() + " " + isLocal);
            }

            @Override
            public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                delegateCalls.add("click " + id);
            }
        });

        MRGServiceCpp.addNotificationChannel("barracks", "Barracks", "");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("barracks"));

        // Due 3,000 ms from now; the alarm's trigger time is later compared with exactly this
        // push's date.
        MRGSPushNotification troops = push(1, "Troops ready", 3_000);
        troops.setDeveloperPayload(new MRGSMap("unit", "tank"));
        MRGServiceCpp.addLocalPush(troops);
        MRGServiceCpp.addLocalPush(push(2, "Energy full", 5_000));
        // Two, not three: push 9 was already removed.
        assertEquals(2, MRGServiceCpp.getAllLocalPushes().size());
        assertEquals("Energy full", MRGServiceCpp.getLocalPush(2).getMessage());
        MRGServiceCpp.removeLocalPush(2);
        assertNull(MRGServiceCpp.getLocalPush(2));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Only push 1 remains, so only its alarm may remain; removing push 2 must also have
        // dropped its alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(troops.getDate().getTime(), alarm.triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

        // The game activity is paused and stopped before the alarm fires, so delivery is checked
        // with the game in the background.
        SdkRun.controller.pause().stop(); // the player left the game
        alarms.fireAlarm(alarm);
        // Runs the main-thread work the alarm delivery posted, before the results are checked.
        SdkRun.idle();

        // The payload comes back as the JSON {"unit":"tank"} and isLocal is true; a click entry
        // would make the list differ.
        assertEquals(List.of("received 1 Title 1 Troops ready {\"unit\":\"tank\"} true"), delegateCalls);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Title 1", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Troops ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("barracks", shown.getChannelId());
        // Exactly one notification was shown, and the shown push no longer appears in the list of
        // pending local pushes.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertTrue(MRGServiceCpp.getAllLocalPushes().isEmpty());
    }

    /**
     * Builds a push due inMs after now, with the title "Title " plus the id and the "barracks"
     * channel; for example, push(1, "Troops ready", 3_000) is titled "Title 1" and due about three
     * seconds later.
     */
    private static MRGSPushNotification push(int id, String message, long inMs) {
        MRGSPushNotification push = MRGSPushNotification.create(message, id, new Date(System.currentTimeMillis() + inMs));
        push.setTitle("Title " + id);
        push.setChannelId("barracks");
        return push;
    }
}
