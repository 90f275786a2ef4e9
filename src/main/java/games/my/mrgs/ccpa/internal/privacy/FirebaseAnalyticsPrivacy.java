/*
 * Records the choice as a Firebase Analytics user property by reflection. It fetches the analytics
 * instance for the activity, then sets the property to the text of a boolean.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Method;

/**
 * Firebase Analytics, through reflection: FirebaseAnalytics.getInstance(context)
 * .setUserProperty("allow_personalized_ads", "true" | "false").
 */
class FirebaseAnalyticsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";
    private static final String ALLOW_AD_PERSONALIZATION_SIGNALS = "allow_personalized_ads";

    FirebaseAnalyticsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            setAdPersonalization(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            setAdPersonalization(false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private void setAdPersonalization(boolean allowed) throws Exception {
        Class<?>[] parameterTypes = {Context.class};
        // getInstance takes a Context; the activity fills that role, and the returned object is
        // the receiver for the setter below.
        Object analytics = MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "getInstance", parameterTypes, activity);
        // Looked up on the analytics class itself: two strings, the property name and then the
        // value.
        Method method = Class.forName(LIBRARY_CLASS).getMethod("setUserProperty", String.class, String.class);
        // String.valueOf gives "true" for allowShareData and "false" for preventShareData.
        method.invoke(analytics, ALLOW_AD_PERSONALIZATION_SIGNALS, String.valueOf(allowed));
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
