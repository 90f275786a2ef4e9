/*
 * Drives one server notification through the SDK's Firebase messaging service, from token to tap.
 * It covers token registration, the display of an incoming data message while the game is in the
 * background, and the tap that brings the game back. A recording delegate set on
 * MRGSNotificationCenter turns each callback into a line in delegateCalls, and the StandInServer's
 * recorded pushToken and pushTrack requests show what the SDK reported. The steps depend on their
 * order: the delegate is set before the service is built, the message arrives after the activity
 * is stopped, and the tap intent is taken from the notification that message produced.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.MRGSGNotificationClickHandlerActivity;
import games.my.mrgs.notifications.internal.google.MRGSFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Server notifications as the engine bridge receives them (MRGServiceCpp.initPush and its PushDelegate). */
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {

    /**
     * One line per delegate callback in arrival order; the assertions expect the received line
     * first and the click line second.
     */
    private final List<String> delegateCalls = new ArrayList<>();

    @Test
    public void tokenReachesServerAndPushIsShownAndItsTapReachesTheGame() throws Exception {
        // POST_NOTIFICATIONS is a runtime permission on recent Android versions, so it is granted
        // before anything tries to post the notification checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SdkRun.start();
        // as MRGServiceCpp.initPush, with a recording delegate in place of its PushDelegate
        MRGSNotificationCenter.getInstance().setRemoteDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                // Only the payload's type is recorded here, so the assertion expects "chatMessage"
                // and not the whole params object.
                delegateCalls.add("received " + id + " " + title + " " + message + " " + payload.get("type") + " " + isLocal);
            }

            @Override
            public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                // The whole payload is recorded as JSON; the assertion builds its expected text
                // with MRGSJson from the same params, so both sides share one key order.
                delegateCalls.add("click " + id + " " + title + " " + message + " " + payload.asJsonString() + " " + isLocal);
            }
        });
        // Built through Robolectric so the service's create step runs as it would on a device
        // before messages are fed to it.
        MRGSFirebaseMessagingService fcm = Robolectric.buildService(MRGSFirebaseMessagingService.class).create().get();

        fcm.onNewToken("fcm-token-1");
        // The token reaches the server as a pushToken request; awaitActions polls until one has
        // arrived.
        JSONObject token = SdkRun.awaitActions("pushToken", 1).get(0).json();
        assertEquals("fcm-token-1", token.getString("token"));
        assertEquals("google", token.getString("provider"));

        // Pausing and stopping the only activity puts the app in the background before the message
        // comes in.
        SdkRun.controller.pause().stop(); // the player left the game
        String params = "{\"type\":\"chatMessage\",\"from\":\"Ann\"}";
        // ref 77 becomes the notification id, seen in both the delegate line and
        // getNotification(77); aps holds title and alert as JSON text; params becomes the payload.
        fcm.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(Map.of(
                "ref", "77",
                "aps", "{\"title\":\"Clan chat\",\"alert\":\"Ann: attack at dawn\"}",
                "params", params)).build());
        // Runs the work the message handling posted to the main looper, so the delegate call and
        // the posted notification are in place before the checks.
        SdkRun.idle();

        assertEquals(List.of("received 77 Clan chat Ann: attack at dawn chatMessage false"), delegateCalls);
        NotificationManager notifications = (NotificationManager) MRGService.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(77);
        assertEquals("Clan chat", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: attack at dawn", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Receipt is also reported to the server as a pushTrack request with event "received".
        assertEquals("received", SdkRun.awaitActions("pushTrack", 1).get(0).json().getString("event"));

        // The saved intent is the one wrapped in the notification's PendingIntent; building the
        // click handler activity with it stands for the user's tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MRGSGNotificationClickHandlerActivity handler =
                Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, tap).setup().get();

        assertEquals("click 77 Clan chat Ann: attack at dawn " + MRGSJson.mapWithString(params).asJsonString() + " false", delegateCalls.get(1));
        // The tap adds a second pushTrack request, "opened", carrying the same ref 77.
        JSONObject opened = SdkRun.awaitActions("pushTrack", 2).get(1).json();
        assertEquals(77, opened.getInt("ref"));
        assertEquals("opened", opened.getString("event"));
        // After reporting the click, the handler starts the game's own activity with the
        // notification id passed as MRGSNotificationId.
        Intent launch = shadowOf(handler).getNextStartedActivity();
        assertEquals("com.my.juggernautwars.JuggernautWars", launch.getComponent().getClassName());
        assertEquals(77, launch.getIntExtra("MRGSNotificationId", 0));
    }
}
