/*
 * Checks when a load of the SDK's own ad must fail or succeed. A file that does not match what its
 * campaign says, and a truncated or non-zip playable archive, both give loadingError. Two ads that
 * load one video at the same time both get it. An ad stays showable only while every file of its
 * campaign is still in the cache. One Recorder per test takes each delegate call in order, and
 * each await uses up the next one.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Rules of loading the own ads' campaigns. Each test registers its campaign under the same id, so
 * that it is the one the server offers, and uses an ad of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnAdLoadingRulesTest {

    private static final String ID = "rule";
    private final OwnAds.Recorder recorder = new OwnAds.Recorder();

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
    }

    /**
     * videoOnly picks the video-only ad, as the second load in the overlapping-video test does.
     */
    private MRGSAdvert load(boolean videoOnly) {
        MRGSAdvert ad = MRGSAdvertisingFactory.createMRGSAdvertising(videoOnly);
        ad.setLoadDelegate(recorder);
        ad.loadContent();
        return ad;
    }

    @Test
    public void fileNotServedAsTheCampaignSaysGivesLoadingError() throws Exception {
        String url = SdkRun.server.addCampaign(SdkRun.APP_ID, ID, "static", OwnAds.png(30, 20), null, null)
                .getString("creative_file");
        // The path is the creative URL with the server URL and "files/" stripped, so the served
        // file replaces the campaign's own file. The campaign declares a 30x20 image, but a 20x30
        // one is served.
        SdkRun.server.addFile(url.substring(SdkRun.server.url().length() + "files/".length()), OwnAds.png(20, 30));
        MRGSAdvert ad = load(false);
        recorder.await("loadingError");
        assertFalse(ad.canShowContent());
    }

    @Test
    public void brokenOrNonZipArchiveGivesLoadingError() throws Exception {
        // 4000 filler characters plus a random number make each archive unique and long enough
        // that its first half stops mid-entry.
        byte[] zip = OwnAds.playableZip("<html><body>" + "x".repeat(4000) + Math.random() + "</body></html>");
        MRGSAdvert ad = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        ad.setLoadDelegate(recorder);
        // The same ad is loaded twice: first with a half-length copy of a real zip, then with
        // plain HTML bytes that are no archive at all.
        for (byte[] archive : List.of(Arrays.copyOf(zip, zip.length / 2), "<html>no archive</html>".getBytes())) {
            SdkRun.server.addCampaign(SdkRun.APP_ID, ID, "playable", null, null, archive);
            ad.loadContent();
            recorder.await("loadingError");
            assertFalse(ad.canShowContent());
            // A failed archive must not be left behind in the campaign directory.
            assertFalse(new File(OwnAds.campaignDir(ID), "playable.zip").exists());
        }
    }

    @Test
    public void twoAdsLoadingOneVideoAtOnceBothLoadIt() throws Exception {
        // As initAd starts the default and the video-only ad; a video big enough for the downloads to overlap.
        SdkRun.server.addCampaign(SdkRun.APP_ID, ID, "video", null, OwnAds.mp4("x".repeat(8_000_000) + Math.random()), null);
        // Both loads start before either finishes, so their downloads of the same video overlap;
        // both must still end in "loaded".
        MRGSAdvert first = load(false);
        MRGSAdvert second = load(true);
        recorder.await("loaded");
        recorder.await("loaded");
        assertTrue(first.canShowContent());
        assertTrue(second.canShowContent());
    }

    @Test
    public void canShowOnlyWhileEveryFileOfTheCampaignIsCached() throws Exception {
        // A video campaign with a 16x9 end card image, so the campaign has two cached files.
        SdkRun.server.addCampaign(SdkRun.APP_ID, ID, "video", OwnAds.png(16, 9), OwnAds.mp4("rule"), null);
        MRGSAdvert ad = load(true);
        recorder.await("loaded");
        assertTrue(ad.canShowContent());

        // The system may clear the cache: the end card is gone, the video is still there.
        File image = new File(OwnAds.campaignDir(ID), "image.png");
        assertTrue(image.delete());
        assertTrue(new File(OwnAds.campaignDir(ID), "video.mp4").exists());
        // Deleting only the image is enough to make the ad unshowable, so canShowContent checks
        // every file and not just the video.
        assertFalse("can show without its end card", ad.canShowContent());
    }
}
