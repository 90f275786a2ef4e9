/*
 * Follows one video-only advert from before the SDK starts to a finished show. First a static
 * campaign is offered and refused: the load fails, the check request carries video_only true, and
 * no image is fetched. Then a video campaign loads, and its file is stored under the campaign's
 * folder. The show runs in a VideoAdsFragment whose close button stays hidden until playback
 * completes. Closing it reports a finished, unskipped show and sends exactly one completion to the
 * server. Impression and complete links are awaited on the server side as the show goes on.
 */
package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.VideoAdsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

/** The video-only ad MRGServiceCpp.initAd creates (createMRGSAdvertising(true)), canShowOnlyVideoAd and showMrgsAdVideoOnly. */
@RunWith(RobolectricTestRunner.class)
public class VideoOnlyAdTest {

    @Test
    public void takesOnlyAVideoCampaignThenShowsItToItsEnd() throws Exception {
        // The engine asks for the ads before the SDK started: there is no video ad yet.
        MRGServiceCpp.initAd();
        // Asked before SdkRun.start, the engine-side check must answer false rather than fail.
        assertFalse(MRGServiceCpp.canShowOnlyVideoAd());
        SdkRun.start();
        StandInServer server = SdkRun.server;
        OwnAds.Recorder recorder = new OwnAds.Recorder();
        // true asks the factory for the video-only kind, the one canShowOnlyVideoAd and
        // showMrgsAdVideoOnly refer to.
        MRGSAdvert ad = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        ad.setLoadDelegate(recorder);
        ad.setShowDelegate(recorder);
        assertFalse(ad.canShowContent());

        // Only a static campaign is on offer, so the video-only ad must end in loadingError, and
        // canShowContent stays false.
        server.addCampaign(SdkRun.APP_ID, "static-2", "static", OwnAds.png(40, 40), null, null);
        ad.loadContent();
        recorder.await("loadingError");
        assertTrue(SdkRun.awaitActions("iuas_check_campaign", 1).get(0).json().getBoolean("video_only"));
        assertFalse(ad.canShowContent());
        // Zero fetches of image.png shows that the refused static campaign's image was never
        // downloaded.
        assertEquals(0, OwnAds.fetches(server, "image.png"));

        byte[] video = OwnAds.mp4("video-1");
        server.addCampaign(SdkRun.APP_ID, "video-1", "video", null, video, null);
        ad.loadContent();
        recorder.await("loaded");
        // The stored file is compared byte for byte with what the server sent, so a partial or
        // altered download fails.
        File videoFile = new File(OwnAds.campaignDir("video-1"), "video.mp4");
        assertArrayEquals(video, Files.readAllBytes(videoFile.toPath()));
        assertTrue(ad.canShowContent());

        ad.showContent();
        SdkRun.idle();
        // The fragment is looked up by the tag "VideoAdsController" on the activity's fragment
        // manager, after idle has let the show be added.
        VideoAdsFragment shown = (VideoAdsFragment) SdkRun.activity.getFragmentManager().findFragmentByTag("VideoAdsController");
        View close = shown.getView().findViewById(R.id.close_button);
        // While the video plays, the close button is hidden, so the ad cannot be closed before the
        // end.
        assertEquals(View.INVISIBLE, close.getVisibility());
        assertTrue("impression link called", SdkRun.await(() -> !server.tracked(SdkRun.APP_ID, "video-1", "impression").isEmpty()));

        VideoView player = shown.getView().findViewById(R.id.video);
        assertEquals(videoFile.getAbsolutePath(), shadowOf(player).getVideoPath());
        // Robolectric's VideoView shadow does not play anything, so the test calls the stored
        // completion listener itself (with a null player) to stand for the video reaching its end.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue("complete link called", SdkRun.await(() -> !server.tracked(SdkRun.APP_ID, "video-1", "complete").isEmpty()));
        // After completion the close button is visible. Clicking it must end the show with the
        // delegate's "finished true" and remove the fragment.
        close.performClick();
        recorder.await("finished true");
        assertFalse(shown.isAdded());

        // The completion names the campaign and has skipped false, because the video ran to its
        // end. The server's count of one shows that closing sends no second completion. Once
        // shown, the campaign can no longer be shown.
        JSONObject complete = SdkRun.awaitActions("iuas_complete_campaign", 1).get(0).json();
        assertEquals("video-1", complete.getString("campaign_id"));
        assertFalse(complete.getBoolean("skipped"));
        assertEquals(1, server.actions("iuas_complete_campaign").size());
        assertFalse(ad.canShowContent());
    }
}
