/*
 * Both directions call the same static Facebook setter through reflection, but each picks a
 * different overload by its parameter types. A failure from either is caught and logged through
 * the base class helpers.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Facebook, through reflection: FacebookSdk.setDataProcessingOptions with "LDU" (limited data
 * use, country and state 0 so that Facebook locates the user) to opt out, and with no options to
 * lift it. The SDK must be initialized, else the call fails and is logged.
 */
class FacebookPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.facebook.FacebookSdk";
    private static final String LIMITED_DATA_USE = "LDU";

    FacebookPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            Class<?>[] parameterTypes = {String[].class};
            // The cast to Object passes the empty array as one argument instead of letting it
            // stand for the whole argument list.
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "setDataProcessingOptions", parameterTypes,
                    (Object) new String[0]);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            // Selects the three-argument overload: the options array, then country, then state.
            Class<?>[] parameterTypes = {String[].class, int.class, int.class};
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "setDataProcessingOptions", parameterTypes,
                    new String[]{LIMITED_DATA_USE}, 0, 0);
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
