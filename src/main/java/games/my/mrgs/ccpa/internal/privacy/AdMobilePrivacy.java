/*
 * Turns the user's CCPA choice into the presence or absence of one int entry in the default shared
 * preferences. The base class supplies the activity and the logging, and isLibraryExists only
 * checks that the ads class loads.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Google Mobile Ads (AdMob) reads its restricted data processing flag "gad_rdp" (and the US
 * privacy string PrivacyMediator writes) from the default shared preferences, so nothing of the
 * library is called.
 */
class AdMobilePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.MobileAds";
    private static final String RESTRICTED_DATA_PROCESSING = "gad_rdp";

    AdMobilePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public void allowShareData() {
        try {
            // Removing the key, rather than writing 0, leaves the preferences as if the flag had
            // never been set.
            preferences().edit().remove(RESTRICTED_DATA_PROCESSING).apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            // The flag is written as the int 1; apply makes it visible in memory at once.
            preferences().edit().putInt(RESTRICTED_DATA_PROCESSING, 1).apply();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private SharedPreferences preferences() {
        // Fetched again on each call, from the activity held by the base class.
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }
}
