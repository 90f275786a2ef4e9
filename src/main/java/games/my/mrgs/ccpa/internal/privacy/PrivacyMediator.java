/*
 * Detects which ad and analytics SDKs are present and fans the CCPA data-sharing choice out to
 * each. The constructor builds the list once: IronSource first, then the adapters in enum order.
 * When IronSource is present, any SDK with a matching IronSource adapter class is skipped, but
 * MyTarget is always checked directly. allowShareData and preventShareData first write the
 * shared-preferences privacy string, then call every kept library in list order.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrivacyMediator {
    private static final String TAG = "PrivacyMediator";
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    /**
     * isLibraryExists is called twice here; the second result decides whether other SDKs are
     * skipped in favour of IronSource adapters.
     */
    public PrivacyMediator(final Activity activity) {
        PrivacyLibrary ironSourcePrivacy = new IronSourcePrivacy(activity);
        if (ironSourcePrivacy.isLibraryExists()) {
            this.privacies.add(ironSourcePrivacy);
        }

        this.prepareOtherPrivacyLibs(activity, ironSourcePrivacy.isLibraryExists());
    }

    /**
     * Skipped SDKs are never added, so they receive no direct privacy calls from this mediator.
     */
    private void prepareOtherPrivacyLibs(final Activity activity, boolean hasIronSource) {
        for (Adapters value : Adapters.values()) {
            if (value == Adapters.MY_TARGET) {
                // MyTarget bypasses the IronSource adapter check and is added whenever its library
                // exists.
                PrivacyLibrary myTargetLib = createPrivacyLib(value.privacyClass, activity);
                if (myTargetLib != null && myTargetLib.isLibraryExists()) {
                    this.privacies.add(myTargetLib);
                }

                continue;
            }

            // The adapter lookup runs only when IronSource is present; otherwise every adapter is
            // created and checked on its own.
            boolean hasIronSourceAdapter = hasIronSource && isIronSourceAdapterExists(value.name);
            if (hasIronSourceAdapter) {
                MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + value.privacyClass.getName());
                continue;
            }

            PrivacyLibrary privacyLibrary = createPrivacyLib(value.privacyClass, activity);
            if (privacyLibrary == null) {
                continue;
            }
            if (privacyLibrary.isLibraryExists()) {
                this.privacies.add(privacyLibrary);
            } else {
                MRGSLog.vp(TAG + " " + value.name + " not found");
            }
        }
    }

    /**
     * Invokes the class's declared (Activity) constructor reflectively, which reaches
     * package-private constructors from this package. Logs and returns null if the constructor is
     * missing or throws.
     */
    private PrivacyLibrary createPrivacyLib(final Class<? extends BasePrivacy> clazz, final Activity activity) {
        PrivacyLibrary privacyLibrary = null;
        try {
            final Class[] parameterTypes = {Activity.class};
            final Object[] parameterValues = {activity};
            final Constructor constructor = clazz.getDeclaredConstructor(parameterTypes);
            privacyLibrary = (PrivacyLibrary) constructor.newInstance(parameterValues);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + clazz.getName());
        } catch (Exception ex) {
            MRGSLog.error(TAG, ex);
        }
        return privacyLibrary;
    }

    private boolean isIronSourceAdapterExists(String name) {
        // For example, "UnityAds" gives com.ironsource.adapters.unityads.UnityAdsAdapter;
        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
        String className = "com.ironsource.adapters." + name.toLowerCase(Locale.ENGLISH) + "." + name + "Adapter";
        boolean isExists = MRGSReflection.isClassExists(className);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (isExists ? " FOUND: " : " NOT FOUND: ") + className);
        return isExists;
    }

    /**
     * The preference is written before the libraries are called, and apply updates the in-memory
     * map at once, so readers of the default preferences already see the new value during the
     * loop.
     */
    public void allowShareData(Context context) {
        MRGSLog.function();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("IABUSPrivacy_String", "1YN-").apply();

        for (final PrivacyLibrary privacy : this.privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData(Context context) {
        MRGSLog.function();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putString("IABUSPrivacy_String", "1YY-").apply();

        for (final PrivacyLibrary privacy : this.privacies) {
            privacy.preventShareData();
        }
    }

    /**
     * Declaration order sets the order in which libraries are added and later called. Both
     * Chartboost entries share the name "Chartboost", so one IronSource adapter check governs
     * both.
     */
    private enum Adapters {

        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST_V8("Chartboost", ChartboostPrivacyV8.class),
        CHARTBOOST_V9("Chartboost", ChartboostPrivacyV9.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE("Vungle", VunglePrivacy.class),
        TAPPX("Tappx", TappxPrivacy.class),
        OGURY("Ogury", OguryPrivacy.class);

        String name;
        Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
