/*
 * Drives the game's consent controller against DidomiStandIn. The notice opens once the SDK
 * reports ready, agreeing to all reaches the game's consent callback as true, and the preferences
 * screen opened afterwards turns it to false. The recorded calls list checks that each change is
 * reported exactly once and in order.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.my.juggernautwars.MRGSDidomiController;

import io.didomi.sdk.DidomiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game's consent notice (preferences open over the SDK's current activity: alone in its class). */
@RunWith(RobolectricTestRunner.class)
public class DidomiConsentTest {

    @Test
    public void noticeAgreementAndPreferencesDisagreementReachTheGame() throws Exception {
        SdkRun.start();
        List<String> calls = new ArrayList<>();
        MRGSDidomiController controller = new MRGSDidomiController();
        // As JuggernautWars.onCreate: the notice is shown once the consent SDK is ready.
        controller.onCreate(SdkRun.activity, SdkRun.activity, () -> {
            calls.add("ready");
            controller.showNotice();
        }, () -> calls.add("consent " + MRGSDidomiController.getConsentStatus()));

        assertTrue(SdkRun.await(DidomiStandIn::isNoticeShown));
        assertTrue(MRGSDidomiController.isAdsPreferencesEnabled());
        // Consent reads false until the player answers, so the later "consent true" entry can only
        // come from agreeToAll.
        assertFalse(MRGSDidomiController.getConsentStatus());
        DidomiStandIn.agreeToAll();
        // Waiting for two entries means both the ready and the consent callbacks have run; the
        // list equality below also checks their order.
        SdkRun.await(() -> calls.size() == 2);
        assertEquals(List.of("ready", "consent true"), calls);

        MRGSDidomiController.showPreferences();
        assertTrue(SdkRun.await(DidomiStandIn::isPreferencesShown));
        DidomiStandIn.disagreeToAll();
        SdkRun.await(() -> calls.size() == 3);
        // Draining the main looper lets any repeated callback run before the comparison, so a
        // second report would appear as a fourth entry.
        SdkRun.idle();
        // Once per screen: the consent change and the screen's closing are told once.
        assertEquals(List.of("ready", "consent true", "consent false"), calls);
        assertFalse(MRGSDidomiController.getConsentStatus());
    }
}
