/*
 * Checks the game's SupersonicRewardedVideoListener once it is handed to IronSource through
 * MRGSIronSource, with IronSourceStandIn controlling placements, capping and video availability.
 * Each test adds placements, makes a video available and then polls isVideoAvailable with
 * SdkRun.await, because availability reaches the listener asynchronously. Outcomes are read from
 * NativeCalls as strings such as "onVideoAdEnded[true]". setUp must register the listener before
 * IronSource.init and clear NativeCalls last, so only calls made by the test itself are compared.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceStandIn;
import com.my.juggernautwars.SupersonicRewardedVideoListener;

import games.my.mrgs.ironsource.MRGSIronSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import engine.NativeCalls;

/**
 * The game's rewarded-video listener, handed to IronSource through MRGSIronSource as
 * JuggernautWars does: its availability for a placement and what the engine hears when a video
 * ends or fails (read from NativeCalls).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    /**
     * JUnit makes a new test instance per test method, so every test starts with a fresh listener.
     */
    private final SupersonicRewardedVideoListener listener = new SupersonicRewardedVideoListener();

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
        // SdkRun.start runs once per JVM, so the placement and availability state left by an
        // earlier test is reset here.
        IronSourceStandIn.reset();
        MRGSIronSource.setLevelPlayRewardedVideoListener(listener);
        IronSource.init(SdkRun.activity, "is-app-key");
        SdkRun.idle();
        // Cleared after init so calls made while starting up are not counted by the tests.
        NativeCalls.calls.clear();
    }

    @Test
    public void watchedVideoEndsWithReward() throws Exception {
        IronSourceStandIn.addPlacement("DailyBonus", "coins", 10);
        // A placement with no video available is reported as unavailable.
        assertFalse(listener.isVideoAvailable("DailyBonus"));
        IronSourceStandIn.makeRewardedVideoAvailable(0.01, "AdMob");
        assertTrue(SdkRun.await(() -> listener.isVideoAvailable("DailyBonus")));

        IronSource.showRewardedVideo("DailyBonus");

        assertEquals(List.of("onVideoAdEnded[true]"), SdkRun.await(() -> named("onVideoAdEnded")));
        // Availability drops only after the show's callbacks have run, so the test waits for that
        // before asserting.
        SdkRun.await(() -> !listener.isVideoAvailable("DailyBonus"));
        assertFalse("the only video was used", listener.isVideoAvailable("DailyBonus"));
    }

    @Test
    public void cappedPlacementIsUnavailableAndItsShowFails() throws Exception {
        IronSourceStandIn.addPlacement("DailyBonus", "coins", 10);
        IronSourceStandIn.addPlacement("Shop", "gems", 5);
        IronSourceStandIn.setPlacementCapped("Shop", true);
        IronSourceStandIn.makeRewardedVideoAvailable(0.01, "AdMob");
        SdkRun.await(() -> listener.isVideoAvailable("DailyBonus"));

        assertFalse(listener.isVideoAvailable("Shop"));
        // An empty placement name is still reported available while Shop is capped, so capping
        // applies to the named placement only.
        assertTrue(listener.isVideoAvailable(""));
        IronSource.showRewardedVideo("Shop");

        assertEquals(List.of("onVideoAdError[" + IronSourceStandIn.ERROR_PLACEMENT_CAPPED
                + ", Rewarded Video - Show Fail - placement Shop is capped]"), SdkRun.await(() -> named("onVideoAdError")));
        // A failed show must not also produce an ended call.
        assertEquals(List.of(), NativeCalls.named("onVideoAdEnded"));
    }

    /**
     * The stand-in always rewards a video it plays, so a video closed early is given as
     * IronSource gives it: opened, then closed with no reward between (after a rewarded one, so a
     * reward left over from it must not count).
     */
    @Test
    public void videoClosedWithoutRewardEndsUnwatched() throws Exception {
        IronSourceStandIn.addPlacement("DailyBonus", "coins", 10);
        IronSourceStandIn.makeRewardedVideoAvailable(0.01, "AdMob");
        SdkRun.await(() -> listener.isVideoAvailable("DailyBonus"));
        IronSource.showRewardedVideo("DailyBonus");
        // A full rewarded show comes first, so a reward from it is already on record when the
        // unrewarded open and close follow.
        SdkRun.await(() -> named("onVideoAdEnded"));

        // Opened then closed with no reward callback between: the second ended call must report
        // false and must not reuse the earlier reward.
        listener.onAdOpened(null);
        listener.onAdClosed(null);

        assertEquals(List.of("onVideoAdEnded[true]", "onVideoAdEnded[false]"), NativeCalls.named("onVideoAdEnded"));
    }

    /** The calls of that name once there is one, else null. */
    private static List<String> named(String name) {
        List<String> found = NativeCalls.named(name);
        // Null while nothing matches, because SdkRun.await keeps polling on null and stops on any
        // other value.
        return found.isEmpty() ? null : found;
    }
}
