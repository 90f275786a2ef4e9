/*
 * Hands Fyber Marketplace a fixed US privacy string through a static reflective call.
 * allowShareData and preventShareData differ only in the string they pass.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Fyber Marketplace, through reflection: InneractiveAdManager.setUSPrivacyString with the US
 * privacy string, "1YN-" to allow sale and "1YY-" to opt out.
 */
class FyberPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.fyber.inneractive.sdk.external.InneractiveAdManager";

    FyberPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The Tapjoy handler uses the same two strings.
            setUSPrivacy("1YN-");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setUSPrivacy("1YY-");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setUSPrivacy(String privacyString) {
        Class<?>[] parameterTypes = {String.class};
        // The single String parameter type selects setUSPrivacyString; the string is passed on
        // unchanged.
        MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "setUSPrivacyString", parameterTypes, privacyString);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
