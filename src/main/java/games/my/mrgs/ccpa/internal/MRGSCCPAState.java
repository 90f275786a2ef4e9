/*
 * Keeps the CCPA answers in one private preferences file and reads it again in every getter, so
 * instances built from different contexts agree. The server's verdict and the user's 0/1 choice
 * are stored next to the flag that records that the libraries were told to stop sharing. clear
 * drops the first two but keeps that flag, so a later pass can still undo the stop.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The CCPA state kept in the application's preferences: whether the user is under CCPA, the
 * user's preference and whether the libraries were told to stop sharing data. Every call reads
 * or writes the preferences, so several instances stay in step.
 */
public final class MRGSCCPAState {

    private static final String PREFERENCES = "MRGSCCPA";
    private static final String KEY_UNDER_CCPA = "underCCPA";
    private static final String KEY_PREFERENCE = "ccpaPreference";
    private static final String KEY_DISABLED_EXTERNAL_SDKS = "disabledExternalSDKs";

    private final SharedPreferences preferences;

    public MRGSCCPAState(@NonNull Context context) {
        // Falls back to the given context only when getApplicationContext returns null; both open
        // the same named file.
        final Context application = context.getApplicationContext();
        this.preferences = (application != null ? application : context)
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * False until the server said otherwise.
     */
    public boolean isUnderCCPA() {
        return preferences.getBoolean(KEY_UNDER_CCPA, false);
    }

    public void setUnderCCPA(boolean underCCPA) {
        // apply saves to disk in the background, but the new value is in memory at once, so a
        // getter called right after sees it.
        preferences.edit().putBoolean(KEY_UNDER_CCPA, underCCPA).apply();
    }

    /**
     * 0 (allow sharing) until the user chose.
     */
    public int getCCPAPreference() {
        return preferences.getInt(KEY_PREFERENCE, 0);
    }

    /**
     * Stores the int as given; nothing here limits it to 0 or 1.
     */
    public void setCCPAPreference(int preference) {
        preferences.edit().putInt(KEY_PREFERENCE, preference).apply();
    }

    /**
     * True after the libraries were told to stop sharing data and until they are told to share
     * again.
     */
    public boolean hasDisabledExternalSDKs() {
        return preferences.getBoolean(KEY_DISABLED_EXTERNAL_SDKS, false);
    }

    public void setDisabledExternalSDKs(boolean disabled) {
        preferences.edit().putBoolean(KEY_DISABLED_EXTERNAL_SDKS, disabled).apply();
    }

    /**
     * Forgets the server's answer and the user's preference. Whether the libraries were told to
     * stop sharing is kept, so that they can be told to share again.
     */
    public void clear() {
        // Both removals go in one edit, so a reader never sees one key gone and the other still
        // there.
        preferences.edit()
                .remove(KEY_UNDER_CCPA)
                .remove(KEY_PREFERENCE)
                .apply();
    }
}
