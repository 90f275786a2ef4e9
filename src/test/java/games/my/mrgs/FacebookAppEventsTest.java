package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AccessTokenAppIdPair;
import com.facebook.appevents.AppEvent;
import com.facebook.appevents.AppEventDiskStore;
import com.facebook.appevents.AppEventQueue;
import com.facebook.appevents.AppEventStore;
import com.facebook.appevents.PersistedEvents;
import com.my.mcsocial.AppEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The game's Facebook app events, through the bridge's AppEvents into the real AppEventsLogger. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAppEventsTest {

    @Test
    public void levelEventIsQueuedForTheGamesFacebookApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device without Play services: the advertising-id service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        FacebookSdk.setApplicationId(FacebookRun.FB_APP_ID);
        FacebookSdk.setClientToken("client-token-555");
        FacebookSdk.sdkInitialize(app);

        AppEvents.onCreate(app, app);
        AppEvents.playerLevel(7);

        List<String> logged = new ArrayList<>();
        SdkRun.await(() -> logged.addAll(queuedGameEvents()));
        assertEquals(List.of(FacebookRun.FB_APP_ID + " fb_mobile_level_achieved LEVEL=7"), logged);
    }

    /**
     * The game's events waiting to be sent (app id, name, LEVEL), taken out of the logger's queue
     * through its disk store (the Facebook SDK's own fb_sdk_* events left out).
     */
    private static List<String> queuedGameEvents() {
        AppEventQueue.persistToDisk();
        PersistedEvents persisted;
        synchronized (AppEventStore.class) {
            persisted = AppEventDiskStore.readAndClearStore();
        }
        List<String> events = new ArrayList<>();
        for (AccessTokenAppIdPair key : persisted.keySet()) {
            for (AppEvent event : persisted.get(key)) {
                if (!event.getName().startsWith("fb_sdk_")) {
                    String level = event.getJSONObject().optString("LEVEL");
                    events.add(key.getApplicationId() + " " + event.getName() + (level.isEmpty() ? "" : " LEVEL=" + level));
                }
            }
        }
        return events;
    }
}
