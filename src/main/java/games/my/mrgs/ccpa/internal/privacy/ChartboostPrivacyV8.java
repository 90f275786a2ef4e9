/*
 * Sends the CCPA sale consent to Chartboost through reflection, so this code compiles without that
 * library on the classpath. Each call looks up the consent enum by name, wraps the chosen constant
 * in a CCPA instance, and passes it with the activity to the static addDataUseConsent method. Any
 * lookup or invocation failure is caught and reported through logFailedCall.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

class ChartboostPrivacyV8 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";
    private static final String CCPA_CLASS = "com.chartboost.sdk.Privacy.model.CCPA";
    private static final String CONSENT_ENUM = CCPA_CLASS + "$CCPA_CONSENT";
    private static final String DATA_USE_CONSENT_CLASS = "com.chartboost.sdk.Privacy.model.DataUseConsent";

    ChartboostPrivacyV8(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The method is looked up by its exact parameter types, Context and DataUseConsent, so
            // both classes must resolve before the call.
            Class<?>[] parameterTypes = {Context.class, Class.forName(DATA_USE_CONSENT_CLASS)};
            Object optInSale = getDataUseConsentObject(getOptInSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", parameterTypes, activity, optInSale);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Class<?>[] parameterTypes = {Context.class, Class.forName(DATA_USE_CONSENT_CLASS)};
            Object optOutSale = getDataUseConsentObject(getOptOutSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", parameterTypes, activity, optOutSale);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the constant is absent; the callers' catch
     * of Throwable handles that too.
     */
    private Object getOptInSaleEnum() throws ClassNotFoundException {
        final Class ccpaConsent = Class.forName(CONSENT_ENUM);
        return Enum.valueOf(ccpaConsent, "OPT_IN_SALE");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        final Class ccpaConsent = Class.forName(CONSENT_ENUM);
        return Enum.valueOf(ccpaConsent, "OPT_OUT_SALE");
    }

    /**
     * Builds the CCPA object through its constructor that takes the consent enum, then unwraps the
     * reflection holder to get the real instance.
     */
    private Object getDataUseConsentObject(Object ccpaConsent) throws ClassNotFoundException {
        Class<?>[] parameterTypes = {Class.forName(CONSENT_ENUM)};
        return MRGSReflection.createInstance(CCPA_CLASS, parameterTypes, ccpaConsent).getOriginalInstance();
    }

    /**
     * Same class name the V9 variant returns, since both target the same entry class.
     */
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
