package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class OguryPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.ogury.sdk.Ogury";

    OguryPrivacy(Activity mActivity) {
        super(mActivity);
    }

    /**
     * Writes the US privacy string into this activity's own preferences, not the default shared
     * preferences used by PrivacyMediator.
     */
    @Override
    public void allowShareData() {

        try {
            SharedPreferences preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
            // "1YN-" allows sale and "1YY-" opts out; the third character is the only difference.
            preferences.edit().putString("IABUSPrivacy_String", "1YN-").apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            SharedPreferences preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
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
