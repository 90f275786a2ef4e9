/*
 * Follows a playable ad from load to close. Its zip is unpacked into the campaign directory, and
 * showing it starts PlayableAdsActivity, which the test builds from the started intent. There its
 * fragment's WebView loads index.html from disk. Back does nothing until the 5 s skip time has
 * passed on the main looper. After that the completion and impression are sent, and back finishes
 * the activity with "finished true".
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import server.StandInServer;

/**
 * A playable ad: a campaign whose zip holds index.html is unpacked, shown in PlayableAdsActivity
 * and closed with back once its skip time is over.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayableAdTest {

    @Test
    public void playableIsUnpackedShownAndClosedAfterItsSkipTime() throws Exception {
        SdkRun.start();
        StandInServer server = SdkRun.server;
        OwnAds.Recorder recorder = new OwnAds.Recorder();
        MRGSAdvert ad = MRGSAdvertisingFactory.getMRGSAdvertising();
        ad.setLoadDelegate(recorder);
        ad.setShowDelegate(recorder);

        server.addCampaign(SdkRun.APP_ID, "playable-1", "playable", null, null,
                OwnAds.playableZip("<html><body>tap to play</body></html>"));
        ad.loadContent();
        recorder.await("loaded");
        File index = new File(OwnAds.campaignDir("playable-1"), "index.html");
        assertEquals("<html><body>tap to play</body></html>", Files.readString(index.toPath()));
        // js/game.js is unpacked although the archive has no entry for js/.
        assertEquals("play();", Files.readString(new File(OwnAds.campaignDir("playable-1"), "js/game.js").toPath()));
        assertTrue(ad.canShowContent());

        ad.showContent();
        SdkRun.idle();
        // showContent only starts PlayableAdsActivity from the host activity; the test builds that
        // activity itself from the same intent.
        Intent started = shadowOf(SdkRun.activity).getNextStartedActivity();
        assertEquals(PlayableAdsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PlayableAdsActivity> shown = Robolectric.buildActivity(PlayableAdsActivity.class, started).setup();
        SdkRun.idle();
        PlayableAdsFragment fragment = (PlayableAdsFragment) shown.get().getFragmentManager().findFragmentByTag("PlayableAdsController");
        WebView page = fragment.getWebView();
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());

        // The player leaves while the page loads, and it finishes loading before the player is back.
        shown.pause();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shown.resume();
        fragment.getDialog().onBackPressed();
        SdkRun.idle();
        // Only "loaded" is recorded: the back press came before the skip time, so the ad stayed
        // open.
        assertEquals(List.of("loaded"), recorder.calls);   // not closed before the skip time (5 s)

        // Moving the main looper's clock 5 s ahead ends the skip time, after which the completion
        // and impression are sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JSONObject complete = SdkRun.awaitActions("iuas_complete_campaign", 1).get(0).json();
        assertEquals("playable-1", complete.getString("campaign_id"));
        assertTrue("impression link called", SdkRun.await(() -> !server.tracked(SdkRun.APP_ID, "playable-1", "impression").isEmpty()));

        // Back after the skip time closes the ad with success, finishes PlayableAdsActivity and
        // leaves the ad unable to show again.
        fragment.getDialog().onBackPressed();
        recorder.await("finished true");
        assertTrue(shown.get().isFinishing());
        assertFalse(ad.canShowContent());
    }
}
