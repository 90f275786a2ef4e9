/*
 * Sets AppsFlyer's partner sharing filter by reflection. The library singleton is fetched first,
 * and then the varargs setter is called on it with a one-element array.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Method;

/**
 * AppsFlyer, through reflection: AppsFlyerLib.getInstance().setSharingFilterForPartners(...)
 * with "all" stops sharing the user's data with every partner; "None" lifts the filter.
 */
class AppsFlyerPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";
    private static final String ALL_PARTNERS = "all";
    private static final String NO_PARTNERS = "None";

    AppsFlyerPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            setSharingFilter(NO_PARTNERS);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setSharingFilter(ALL_PARTNERS);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setSharingFilter(String partners) throws Exception {
        // Fetched fresh on each call; the empty parameter type array selects the no-argument
        // getInstance.
        Object library = MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "getInstance", new Class<?>[0]);
        // The setter is declared with String..., which reflection sees as a single String[]
        // parameter.
        Method method = Class.forName(LIBRARY_CLASS).getMethod("setSharingFilterForPartners", String[].class);
        // The cast to Object makes the array a single argument. Without it, invoke would spread
        // the array's elements as separate arguments and the String[] parameter would not match.
        method.invoke(library, (Object) new String[]{partners});
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
