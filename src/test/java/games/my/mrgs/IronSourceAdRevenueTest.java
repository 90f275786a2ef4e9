package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceStandIn;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.utils.MRGSPair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.StandInServer;

/**
 * IronSource ad revenue — loaded-ad and shown-ad revenue events, the kept ad price and the
 * segment set from rewarded-video revenue, with the game's listeners set through MRGSIronSource.
 */
@RunWith(RobolectricTestRunner.class)
public class IronSourceAdRevenueTest {
    /**
     * Revenue events arrive as POSTs to these paths, one for an ad becoming available and one for
     * an ad being shown.
     */
    private static final String LOADED = "/api/" + SdkRun.APP_ID + "/event/loadedAdRevenue/";
    private static final String SHOWN = "/api/" + SdkRun.APP_ID + "/event/adRevenue/";

    private final Game game = new Game();

    @Before
    public void setUp() throws Exception {
        // Segment low spans revenue from 0 to 0.01 and high from 0.01 to 100, so 0.005 falls in
        // low and 0.5 falls in high.
        SdkRun.config = "{\"testProject\":true,\"ironsource\":{\"segmentEnabled\":true,\"segments\":["
                + "{\"name\":\"low\",\"minRevenue\":0,\"maxRevenue\":0.01},"
                + "{\"name\":\"high\",\"minRevenue\":0.01,\"maxRevenue\":100}]}}";
        SdkRun.start();
        // Waits for the config and its segments before IronSource starts; idle then runs any work
        // the config queued.
        SdkRun.await(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        SdkRun.idle();
        IronSourceStandIn.reset();
        // The game's listeners go through MRGSIronSource and are set before IronSource.init.
        MRGSIronSource.setLevelPlayRewardedVideoListener(game);
        MRGSIronSource.setLevelPlayInterstitialListener(game);
        IronSource.init(SdkRun.activity, "is-app-key");
    }

    @Test
    public void rewardedVideoLoadAndShowReportRevenueKeepPriceAndSetSegment() throws Exception {
        // Events may already exist from start, so new ones are found by offset from these counts.
        int loaded = events(LOADED).size();
        int shown = events(SHOWN).size();
        IronSourceStandIn.addPlacement("DailyBonus", "coins", 10);
        IronSourceStandIn.makeRewardedVideoAvailable(0.005, "AdMob");

        JSONObject load = awaitEvents(LOADED, loaded + 1).get(loaded);
        assertEquals(List.of("available"), game.calls);
        assertEquals("mrgs_ad_loaded_revenue_event", load.getString("eventName"));
        assertEquals(0.005, load.getDouble("eventRevenue"), 1e-9);
        assertEquals("AdMob", load.getString("monetizationNetwork"));
        assertEquals("IronSource", load.getString("mediationNetwork"));
        assertEquals("rewarded_video", load.getJSONObject("customParams").getString("ad_type"));
        // The SDK keeps the latest loaded rewarded-video revenue with the currency USD and picks
        // the segment from it.
        assertEquals(new MRGSPair<>(0.005, "USD"), keptPrice());
        assertEquals("low", IronSourceStandIn.getSegmentName());

        // A second ad is queued at 0.5 before the show, and it becomes available to the game only
        // after the first one closes.
        IronSourceStandIn.makeRewardedVideoAvailable(0.5, "UnityAds");
        IronSource.showRewardedVideo("DailyBonus");
        // The shown event carries the revenue and network of the ad that was on screen, 0.005 from
        // AdMob, not the queued 0.5.
        JSONObject show = awaitEvents(SHOWN, shown + 1).get(shown);
        assertEquals(0.005, show.getDouble("eventRevenue"), 1e-9);
        assertEquals("AdMob", show.getString("monetizationNetwork"));
        assertEquals("DailyBonus", show.getJSONObject("customParams").getString("placement"));
        assertEquals("rewarded_video", show.getJSONObject("customParams").getString("ad_type"));

        JSONObject next = awaitEvents(LOADED, loaded + 2).get(loaded + 1);
        assertEquals(List.of("available", "opened", "rewarded DailyBonus", "closed", "available"), game.calls);
        assertEquals(0.5, next.getDouble("eventRevenue"), 1e-9);
        assertEquals(new MRGSPair<>(0.5, "USD"), keptPrice());
        // The new loaded revenue of 0.5 replaces the kept price and moves the segment from low to
        // high.
        assertEquals("high", IronSourceStandIn.getSegmentName());
    }

    @Test
    public void interstitialLoadAndShowReportRevenueWithoutTouchingSegment() throws Exception {
        int loaded = events(LOADED).size();
        int shown = events(SHOWN).size();
        String segment = IronSourceStandIn.getSegmentName();
        IronSourceStandIn.makeInterstitialAvailable(0.02, "Meta");

        IronSource.loadInterstitial();
        JSONObject load = awaitEvents(LOADED, loaded + 1).get(loaded);
        assertEquals(0.02, load.getDouble("eventRevenue"), 1e-9);
        assertEquals("Meta", load.getString("monetizationNetwork"));
        assertEquals("interstitial", load.getJSONObject("customParams").getString("ad_type"));
        // Interstitial revenue is reported but leaves the segment as it was.
        assertEquals(segment, IronSourceStandIn.getSegmentName());

        IronSource.showInterstitial();
        JSONObject show = awaitEvents(SHOWN, shown + 1).get(shown);
        assertEquals(0.02, show.getDouble("eventRevenue"), 1e-9);
        assertEquals("interstitial", show.getJSONObject("customParams").getString("ad_type"));
        // Waits for closed, the last callback, before comparing the whole list.
        SdkRun.await(() -> game.calls.contains("closed"));
        assertEquals(List.of("ready", "opened", "showSucceeded", "closed"), game.calls);
    }

    @Test
    public void cappedPlacementGivesShowFailedToTheGame() throws Exception {
        IronSourceStandIn.addPlacement("Shop", "gems", 5);
        IronSourceStandIn.setPlacementCapped("Shop", true);
        IronSourceStandIn.makeRewardedVideoAvailable(0.3, "AdMob");
        SdkRun.await(() -> game.calls.contains("available"));

        IronSource.showRewardedVideo("Shop");
        // A capped placement fails the show, and the game hears showFailed with the cap error code
        // right after available.
        SdkRun.await(() -> game.calls.size() > 1);
        assertEquals(List.of("available", "showFailed " + IronSourceStandIn.ERROR_PLACEMENT_CAPPED), game.calls);
    }

    /** The price the SDK keeps for its ads (MRGSPriceKeeper.finAnyPrice, package-private). */
    private static Object keptPrice() throws Exception {
        // The keeper sits in another package, so both methods are looked up as declared and made
        // accessible; getInstance is static, so it is invoked with null.
        Class<?> keeper = Class.forName("games.my.mrgs.advertising.internal.MRGSPriceKeeper");
        Method getInstance = keeper.getDeclaredMethod("getInstance");
        Method find = keeper.getDeclaredMethod("finAnyPrice");
        getInstance.setAccessible(true);
        find.setAccessible(true);
        return find.invoke(getInstance.invoke(null));
    }

    /**
     * Returns all matching events once at least count exist, so index count - 1 is the newest;
     * returning null keeps SdkRun.await polling.
     */
    private static List<JSONObject> awaitEvents(String path, int count) throws InterruptedException {
        return SdkRun.await(() -> events(path).size() >= count ? events(path) : null);
    }

    private static List<JSONObject> events(String path) {
        List<JSONObject> found = new ArrayList<>();
        // Holds the lock on the server's request list while scanning it, so the list is not
        // changed mid-loop by requests still arriving.
        synchronized (SdkRun.server.requests) {
            for (StandInServer.Request request : SdkRun.server.requests) {
                if (request.method.equals("POST") && request.path.equals(path)) {
                    found.add(request.json());
                }
            }
        }
        return found;
    }

    /** The game's listeners, as SupersonicRewardedVideoListener: records what it hears. */
    private static final class Game implements LevelPlayRewardedVideoListener, LevelPlayInterstitialListener {
        /**
         * Callbacks can come from SDK threads while the test reads the list, so the list is
         * synchronized; entries are in call order.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());

        @Override public void onAdAvailable(AdInfo adInfo) { calls.add("available"); }
        @Override public void onAdUnavailable() { calls.add("unavailable"); }
        @Override public void onAdReady(AdInfo adInfo) { calls.add("ready"); }
        @Override public void onAdLoadFailed(IronSourceError error) { calls.add("loadFailed " + error.getErrorCode()); }
        @Override public void onAdOpened(AdInfo adInfo) { calls.add("opened"); }
        @Override public void onAdShowSucceeded(AdInfo adInfo) { calls.add("showSucceeded"); }
        @Override public void onAdShowFailed(IronSourceError error, AdInfo adInfo) { calls.add("showFailed " + error.getErrorCode()); }
        @Override public void onAdClicked(AdInfo adInfo) { calls.add("clicked"); }
        /**
         * Both click overloads record the same word, so the list does not tell them apart.
         */
        @Override public void onAdClicked(Placement placement, AdInfo adInfo) { calls.add("clicked"); }
        @Override public void onAdRewarded(Placement placement, AdInfo adInfo) { calls.add("rewarded " + placement.getPlacementName()); }
        @Override public void onAdClosed(AdInfo adInfo) { calls.add("closed"); }
    }
}
