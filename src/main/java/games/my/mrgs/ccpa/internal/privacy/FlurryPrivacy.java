/*
 * Passes the choice to Flurry's static data sale opt-out setter by reflection, using the same try,
 * log and catch shape as the other handlers.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Flurry, through reflection: FlurryAgent.setDataSaleOptOut(boolean).
 */
class FlurryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.flurry.android.FlurryAgent";

    FlurryPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // The opt-out flag has the opposite sense to allowing, so allowing passes false.
            setDataSaleOptOut(false);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setDataSaleOptOut(true);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setDataSaleOptOut(boolean optOut) {
        Class<?>[] parameterTypes = {boolean.class};
        // Declaring boolean.class lets the lookup find the primitive parameter even though the
        // value is boxed on its way through reflection.
        MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "setDataSaleOptOut", parameterTypes, optOut);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
