/*
 * Records the CCPA choice for Ogury by writing a privacy string into the app's default shared
 * preferences under IABUSPrivacy_String, rather than calling the library. It uses the same key and
 * values that PrivacyMediator writes, so whichever write runs last stands.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OguryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ogury.sdk.Ogury";

    OguryPrivacy(Activity mActivity) {
        super(mActivity);
    }

    /**
     * Writes the US privacy string into the default shared preferences.
     */
    @Override
    public void allowShareData() {

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
            // apply writes asynchronously, so a failure to persist is not reported and
            // logSuccessCall runs regardless.
            preferences.edit().putString("IABUSPrivacy_String", "1YN-").apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
            // Same key as in allowShareData; only the third character differs, "1YY-" versus
            // "1YN-".
            preferences.edit().putString("IABUSPrivacy_String", "1YY-").apply();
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
