/*
 * Reaches Tapjoy's privacy policy object through a static getter and sets its US privacy string by
 * reflection, using the same fixed strings as the Fyber handler.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Tapjoy, through reflection: Tapjoy.getPrivacyPolicy().setUSPrivacy with the US privacy
 * string, "1YN-" to allow sale and "1YY-" to opt out.
 */
class TapJoyPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tapjoy.Tapjoy";

    TapJoyPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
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

    private void setUSPrivacy(String privacyString) throws Exception {
        // getPrivacyPolicy is static, hence the null receiver on the next line.
        Method getPolicy = Class.forName(LIBRARY_CLASS).getMethod("getPrivacyPolicy");
        Object policy = getPolicy.invoke(null);
        // The setter is looked up on the getter's declared return type, so it is found there
        // whatever runtime class the policy object has.
        getPolicy.getReturnType().getMethod("setUSPrivacy", String.class).invoke(policy, privacyString);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
