/*
 * Sends the CCPA sale consent to Chartboost by calling its API directly. Each call builds a CCPA
 * object with the opt-in or opt-out constant and registers it for the activity. Failures are
 * caught as Throwable and logged, with the boolean telling allow from prevent.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;

class ChartboostPrivacyV9 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";

    ChartboostPrivacyV9(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE);
            // The consent is registered against the activity given at construction, not a context
            // passed by the caller.
            Chartboost.addDataUseConsent(this.activity, ccpa);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            CCPA ccpa = new CCPA(CCPA.CCPA_CONSENT.OPT_OUT_SALE);
            Chartboost.addDataUseConsent(this.activity, ccpa);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
