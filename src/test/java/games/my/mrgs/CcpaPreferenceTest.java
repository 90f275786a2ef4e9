/*
 * Changes the CCPA preference through the engine bridge and checks the stored value, the bridge
 * getter, the value each ad network SDK receives, and whether the button shows for the caller's
 * geo-IP country. SdkRun.start provides the activity that the preference is read against.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.ironsource.mediationsdk.IronSourceStandIn;
import com.tappx.sdk.android.Tappx;

import games.my.mrgs.gdpr.MRGSGDPR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CCPA button and preference through the engine bridge (needs the SDK's current activity: alone in its class). */
@RunWith(RobolectricTestRunner.class)
public class CcpaPreferenceTest {

    @Test
    public void usUserSeesTheButtonAndTheOptOutReachesEachAdNetwork() throws Exception {
        SdkRun.start();
        SdkRun.server.setCountry("127.0.0.1", "US");

        // The user opts out ("do not sell"): stored as 1 and handed to each ad network present.
        MRGServiceCpp.setUserChangedCCPAPrefrences(false);
        // false ("do not sell") is stored as 1, and the bridge getter turns it back into false.
        assertEquals(1, MRGSGDPR.getInstance().getCurrentCCPAUserPreference(SdkRun.activity));
        assertFalse(MRGServiceCpp.getCurrentCCPAUserPrefrences());
        // The third character of the US privacy string follows the opt-out: Y here, N once allowed
        // again below.
        assertEquals("1YY-", Chartboost.getDataUseConsent(CCPA.CCPA_STANDARD).getConsent());
        assertEquals("1YY-", Tappx.getPrivacyManager(SdkRun.activity).getUSPrivacy());
        // IronSource receives the opt-out as the string metadata "true" or "false".
        assertEquals("true", IronSourceStandIn.getMetaData("do_not_sell"));
        // The server answers the caller is in the US: the button shows.
        assertTrue(SdkRun.await(MRGServiceCpp::shouldShowCCPAButton));

        // Allowed again from outside the US: the networks may sell again and the button goes.
        SdkRun.server.setCountry("127.0.0.1", "DE");
        // The country changes before the setter, and the button check below is awaited because it
        // follows the new lookup.
        MRGServiceCpp.setUserChangedCCPAPrefrences(true);
        assertTrue(MRGServiceCpp.getCurrentCCPAUserPrefrences());
        assertEquals("1YN-", Chartboost.getDataUseConsent(CCPA.CCPA_STANDARD).getConsent());
        assertEquals("1YN-", Tappx.getPrivacyManager(SdkRun.activity).getUSPrivacy());
        assertEquals("false", IronSourceStandIn.getMetaData("do_not_sell"));
        assertTrue(SdkRun.await(() -> !MRGServiceCpp.shouldShowCCPAButton()));
    }
}
