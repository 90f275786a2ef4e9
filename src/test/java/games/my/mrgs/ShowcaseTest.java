/*
 * Runs the whole showcase flow with two campaigns on the server. A reload gives "new 2", and both
 * images are cached byte for byte as served. The showcase activity is built from the intent the
 * game's activity started; it shows two banners and reports the show with the slider id. A click
 * on the first banner opens its link through ACTION_VIEW and sends a click event. The close button
 * ends with "closed" and a finishing activity.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.List;

import server.StandInServer;

/** The showcase as MRGServiceCpp.initGameCentre / openGameCentre use it. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {

    @Test
    public void newBannersAreCountedShownOpenedOnClickAndClosed() throws Exception {
        Showcases.Listener listener = Showcases.initGameCentre();
        StandInServer server = SdkRun.server;
        byte[] first = Showcases.png(0xFF0000);
        byte[] second = Showcases.png(0x00FF00);
        JSONObject banner1 = server.addShowcaseCampaign(SdkRun.APP_ID, "banner-1", 101, first);
        server.addShowcaseCampaign(SdkRun.APP_ID, "banner-2", 102, second);

        Showcases.reloadFromServer();
        listener.await("new 2");
        SdkRun.awaitActions("iuas_check_roller", 2);
        assertTrue(SdkRun.await(() -> MRGSShowcase.getInstance().canShowContent()));
        // The cached files hold exactly the bytes the server gave for each banner.
        assertArrayEquals(first, Files.readAllBytes(Showcases.image("banner-1").toPath()));
        assertArrayEquals(second, Files.readAllBytes(Showcases.image("banner-2").toPath()));

        MRGSShowcase.getInstance().showContent();
        SdkRun.idle();
        // Robolectric only records the start on the game's activity, so the showcase activity is
        // built by hand from that intent.
        Intent started = shadowOf(SdkRun.activity).getNextStartedActivity();
        assertEquals(ShowcaseActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ShowcaseActivity> shown = Robolectric.buildActivity(ShowcaseActivity.class, started).setup();
        RecyclerView banners = shown.get().findViewById(R.id.recycler_view);
        // Banners are bound asynchronously, so the test waits for the CampaignAdapter and both
        // child views.
        SdkRun.await(() -> banners.getAdapter() instanceof CampaignAdapter && banners.getChildCount() == 2);
        assertEquals(2, banners.getChildCount());
        assertEquals(StandInServer.SHOWCASE_SLIDER_ID,
                SdkRun.awaitActions("iuas_show_roller", 1).get(0).json().getString("roller_id"));

        banners.getChildAt(0).performClick();
        // The link is started from the application context, so it is read from the application's
        // shadow and not the showcase activity's.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(banner1.getString("link"), view.getDataString());
        // clickEvent stays null until a click event has reached the server.
        JSONObject click = SdkRun.await(() -> clickEvent(server));
        assertEquals("banner-1", click.getString("campaign_id"));
        assertEquals(StandInServer.SHOWCASE_SLIDER_ID, click.getString("roller_id"));

        shown.get().findViewById(R.id.close_button).performClick();
        // await takes the full sequence: the earlier "new 2" followed by "closed".
        listener.await("new 2", "closed");
        assertTrue(shown.get().isFinishing());
    }

    /**
     * Scans every iuas_roller_campaign_event request and returns the body of the first whose event
     * is "click"; other events are skipped, and null means none yet, which keeps SdkRun.await
     * polling.
     */
    private static JSONObject clickEvent(StandInServer server) {
        List<StandInServer.Request> events = server.actions("iuas_roller_campaign_event");
        for (StandInServer.Request event : events) {
            if ("click".equals(event.json().optString("event"))) {
                return event.json();
            }
        }
        return null;
    }
}
