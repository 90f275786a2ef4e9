/*
 * Passes the choice to IronSource as a metadata key and value through a static reflective call,
 * with the value written as text rather than as a boolean.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

/**
 * IronSource, through reflection: IronSource.setMetaData("do_not_sell", "true" | "false"). The
 * mediation passes the choice on to its adapters.
 */
class IronSourcePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";
    private static final String DO_NOT_SELL_KEY = "do_not_sell";

    IronSourcePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Allowing the sale ends with do_not_sell set to "false".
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
        Class<?>[] parameterTypes = {String.class, String.class};
        // setMetaData takes two strings, so the boolean becomes "true" or "false". For example,
        // preventShareData ends with ("do_not_sell", "true").
        MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "setMetaData", parameterTypes,
                DO_NOT_SELL_KEY, doNotSell ? "true" : "false");
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
