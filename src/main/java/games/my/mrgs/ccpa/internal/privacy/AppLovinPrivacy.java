/*
 * Forwards the choice to AppLovin's static do-not-sell setter by reflection, so this class builds
 * without the library. Each public method wraps the call and logs either success or the caught
 * failure through the base class.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

/**
 * AppLovin, through reflection: AppLovinPrivacySettings.setDoNotSell(boolean, Context).
 */
class AppLovinPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.applovin.sdk.AppLovinSdk";
    private static final String PRIVACY_CLASS = "com.applovin.sdk.AppLovinPrivacySettings";

    AppLovinPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // AppLovin's flag has the opposite sense to allowShareData, so allowing passes false.
            setDoNotSell(false);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setDoNotSell(true);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setDoNotSell(boolean doNotSell) {
        Class<?>[] parameterTypes = {boolean.class, Context.class};
        // The parameter types are spelled out so the boolean matches the primitive parameter; the
        // activity goes in as the Context.
        MRGSReflection.invokeStaticMethod(PRIVACY_CLASS, "setDoNotSell", parameterTypes, doNotSell, activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
