/*
 * Checks that a banner whose image file does not match its hash shows the placeholder and is not
 * cached. Two campaigns are added; after that, every showcase file of "broken" is replaced on the
 * server with a different image, so its hashes no longer match. The showcase activity is then
 * opened, and a child-attach listener records the centre colour of the banner at adapter position
 * 1 each time it attaches. The good image must be cached, the broken one shown once as the
 * placeholder and never kept.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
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
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import server.StandInServer;

/** Rule: a banner whose image fails its check is not cached and shows the placeholder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowcasePlaceholderTest {

    /** The colour of mrgs_banner_placeholder. */
    private static final int PLACEHOLDER = 0x3A3A3A;

    @Test
    public void bannerWhoseImageFailsItsHashShowsThePlaceholder() throws Exception {
        Showcases.initGameCentre();
        StandInServer server = SdkRun.server;
        server.addShowcaseCampaign(SdkRun.APP_ID, "good", 101, Showcases.png(0xFF0000));
        // The returned JSON holds the campaign's fields, among them the URLs of the files served
        // for it.
        JSONObject broken = server.addShowcaseCampaign(SdkRun.APP_ID, "broken", 102, Showcases.png(0x0000FF));
        // The files served no longer match the hashes the slider gives for them.
        for (Iterator<String> keys = broken.keys(); keys.hasNext(); ) {
            String url = broken.optString(keys.next());
            // Only showcase file URLs are replaced; the path after "/files/" is the key addFile
            // uses, so ".../files/showcase/a.png" gives "showcase/a.png".
            if (url.contains("/files/showcase/")) {
                server.addFile(url.substring(url.indexOf("/files/") + "/files/".length()), Showcases.png(0x00FF00));
            }
        }

        MRGSShowcase.getInstance().showContent();
        SdkRun.idle();
        Intent started = shadowOf(SdkRun.activity).getNextStartedActivity();
        ShowcaseActivity activity = Robolectric.buildActivity(ShowcaseActivity.class, started).setup().get();
        RecyclerView banners = activity.findViewById(R.id.recycler_view);
        // One centre colour per time the broken banner's view is attached.
        List<Integer> brokenShows = new ArrayList<>();
        banners.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // The adapter check skips views attached before CampaignAdapter is in place;
                // position 1 is the broken banner because it was added second.
                if (banners.getAdapter() instanceof CampaignAdapter && banners.getChildAdapterPosition(view) == 1) {
                    brokenShows.add(Showcases.centre(((ImageView) view.findViewById(R.id.banner)).getDrawable()));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });

        assertTrue(SdkRun.await(() -> banners.getAdapter() instanceof CampaignAdapter));
        assertTrue(Showcases.image("good").exists());
        SdkRun.await(() -> !brokenShows.isEmpty());
        // The broken banner was attached once and showed the placeholder colour.
        assertEquals(List.of(PLACEHOLDER), brokenShows);
        // Showing the banner loads its image again, which fails its check again and is not kept.
        assertTrue(SdkRun.await(() -> !Showcases.image("broken").exists()));
    }
}
