/*
 * Wraps myTarget's static privacy setter in the shared try, log and catch pattern, mapping allow
 * to false and prevent to true.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

/**
 * myTarget, through reflection: MyTargetPrivacy.setCcpaUserConsent(boolean), whose flag tells
 * that the user opted out of the sale of their data (true) or not (false).
 */
class MyTargetPrivacy extends BasePrivacy {

    /**
     * Presence is probed with the privacy class itself, the same class whose static setter is
     * called.
     */
    private static final String LIBRARY_CLASS = "com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            setOptedOut(false);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setOptedOut(true);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setOptedOut(boolean optedOut) {
        Class<?>[] parameterTypes = {boolean.class};
        // The boolean.class type lets reflection match the primitive parameter.
        MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "setCcpaUserConsent", parameterTypes, optedOut);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
