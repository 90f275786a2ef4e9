/*
 * Checks that the engine's level and custom purchase events land in the Facebook SDK's event queue
 * under the app id from the game's resources. The game activity starts against a local
 * StandInServer, and the events are logged through the engine-facing AppEvents bridge.
 * queuedGameEvents then pulls everything queued out of the logger by flushing it to its disk store
 * and reading that store back. Each event is reduced to one comparable line.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.facebook.appevents.AccessTokenAppIdPair;
import com.facebook.appevents.AppEvent;
import com.facebook.appevents.AppEventDiskStore;
import com.facebook.appevents.AppEventQueue;
import com.facebook.appevents.AppEventStore;
import com.facebook.appevents.PersistedEvents;
import com.my.juggernautwars.JuggernautWars;
import com.my.juggernautwars.R;
import com.my.mcsocial.AppEvents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The game's Facebook app events, as the engine calls AppEvents once the game started, into the real AppEventsLogger. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAppEventsTest {

    @Test
    public void gameEventsAreQueuedForTheGamesFacebookApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer().start();
        // Set before the activity is built, so the SDK started by it sees the test server's
        // address.
        System.setProperty("mrgs.host", server.host());
        try {
            Robolectric.buildActivity(JuggernautWars.class).setup();

            AppEvents.playerLevel(7);
            AppEvents.purchaseCustom("first_purchase", 1, 12, 9.99f, "USD");

            List<String> logged = new ArrayList<>();
            // Each poll drains the store, so lines from earlier polls are kept in logged. addAll
            // gives false when a poll found nothing, which ends that check early, and the wait
            // finishes once both events have accumulated.
            SdkRun.await(() -> logged.addAll(queuedGameEvents()) && logged.size() == 2);
            String appId = app.getString(R.string.facebook_app_id);
            assertEquals(List.of(appId + " fb_mobile_level_achieved LEVEL=7",
                    appId + " first_purchase value=9.99 Level=12 Currency=USD"), logged);
        } finally {
            server.stop();
        }
    }

    /**
     * The game's events waiting to be sent (app id, name, value to sum, parameters), taken out of
     * the logger's queue through its disk store (the Facebook SDK's own fb_sdk_* events left out).
     */
    private static List<String> queuedGameEvents() {
        // Moves events still held in memory into the disk store first, so the read below also sees
        // ones not yet persisted.
        AppEventQueue.persistToDisk();
        PersistedEvents persisted;
        // The read and clear run under AppEventStore's class monitor, so they don't interleave
        // with code that synchronizes on the same class.
        synchronized (AppEventStore.class) {
            persisted = AppEventDiskStore.readAndClearStore();
        }
        List<String> events = new ArrayList<>();
        for (AccessTokenAppIdPair key : persisted.keySet()) {
            for (AppEvent event : persisted.get(key)) {
                // Events the SDK logs about itself start with fb_sdk_ and are skipped, leaving
                // only the game's two.
                if (!event.getName().startsWith("fb_sdk_")) {
                    JSONObject json = event.getJSONObject();
                    StringBuilder line = new StringBuilder(key.getApplicationId() + " " + event.getName());
                    if (json.has("_valueToSum")) {
                        // The sum comes back as a double; 9.99f widened is about 9.98999977, and
                        // casting back to float prints 9.99 as the expected line has it.
                        line.append(" value=").append((float) json.optDouble("_valueToSum"));
                    }
                    // Parameters are appended in this fixed order whatever order the JSON keeps,
                    // and only these three keys are reported, so the expected strings stay stable.
                    for (String name : new String[] {"LEVEL", "Level", "Currency"}) {
                        if (json.has(name)) {
                            line.append(' ').append(name).append('=').append(json.opt(name));
                        }
                    }
                    events.add(line.toString());
                }
            }
        }
        return events;
    }
}
