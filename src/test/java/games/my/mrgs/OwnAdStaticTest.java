package games.my.mrgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.internal.MRGSAdvertisingActivity;
import games.my.mrgs.advertising.internal.StaticAdsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The SDK's own full-screen ad with a static campaign, as MRGServiceCpp.initAd / showMrgsAd use it. */
@RunWith(RobolectricTestRunner.class)
public class OwnAdStaticTest {

    @Test
    public void staticCampaignIsCheckedLoadedShownClosedAndNotOfferedAgain() throws Exception {
        SdkRun.start();
        StandInServer server = SdkRun.server;
        OwnAds.Recorder recorder = new OwnAds.Recorder();
        MRGSAdvert ad = MRGSAdvertisingFactory.getMRGSAdvertising();
        ad.setLoadDelegate(recorder);
        ad.setShowDelegate(recorder);

        ad.loadContent();
        recorder.await("loadingError");
        assertFalse(ad.canShowContent());

        byte[] png = OwnAds.png(64, 48);
        server.addCampaign(SdkRun.APP_ID, "static-1", "static", png, null, null);
        ad.loadContent();
        recorder.await("loaded");
        assertEquals(List.of("loadingError", "loaded"), recorder.calls);
        JSONObject check = SdkRun.awaitActions("iuas_check_campaign", 2).get(1).json();
        assertFalse(check.getBoolean("video_only"));
        File image = new File(OwnAds.campaignDir("static-1"), "image.png");
        assertArrayEquals(png, Files.readAllBytes(image.toPath()));
        assertTrue(ad.canShowContent());

        List<Intent> closes = recordCloses();

        ad.showContent();
        SdkRun.idle();
        StaticAdsFragment shown = (StaticAdsFragment) SdkRun.activity.getFragmentManager().findFragmentByTag("StaticAdsController");
        assertFalse(ad.canShowContent());

        JSONObject complete = SdkRun.awaitActions("iuas_complete_campaign", 1).get(0).json();
        assertEquals("static-1", complete.getString("campaign_id"));
        assertFalse(complete.getBoolean("skipped"));
        assertTrue("impression link called", SdkRun.await(() -> !server.tracked(SdkRun.APP_ID, "static-1", "impression").isEmpty()));

        shown.getDialog().onBackPressed();
        recorder.await("finished true");
        assertFalse(shown.isAdded());
        assertFalse(SdkRun.activity.isFinishing());
        assertEquals(1, closes.size());
        assertEquals(1, server.actions("iuas_complete_campaign").size());
        assertFalse(image.exists());

        // Shown once: the next check lists it, nothing is offered and its file is not fetched again.
        ad.loadContent();
        recorder.await("loadingError");
        JSONArray shownIds = SdkRun.awaitActions("iuas_check_campaign", 3).get(2).json().getJSONArray("shown_campaigns");
        assertEquals("[\"static-1\"]", shownIds.toString());
        assertEquals(1, OwnAds.fetches(server, "image.png"));
        assertFalse(ad.canShowContent());
    }

    @Test
    public void adWithoutItsCampaignClosesAsUncompleted() throws Exception {
        SdkRun.start();
        List<Intent> closes = recordCloses();

        StaticAdsFragment fragment = new StaticAdsFragment();
        fragment.setArguments(new Bundle());
        fragment.show(SdkRun.activity.getFragmentManager(), "StaticAdsController");
        SdkRun.idle();
        assertFalse(fragment.isAdded());
        assertEquals(1, closes.size());
        assertTrue(closes.get(0).getBooleanExtra("games.my.mrgs.advertising.callback.uncompleted", false));
    }

    /** The ad's close broadcasts from now on. */
    private static List<Intent> recordCloses() {
        List<Intent> closes = new ArrayList<>();
        LocalBroadcastManager.getInstance(MRGService.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closes.add(intent);
            }
        }, new IntentFilter(MRGSAdvertisingActivity.ACTION_CALLBACK));
        return closes;
    }
}
