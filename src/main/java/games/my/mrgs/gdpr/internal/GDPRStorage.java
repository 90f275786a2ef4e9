/*
 * Persists GDPR state in one private SharedPreferences file: the latest compliance answer as a
 * JSON string, and the fields of the last accepted agreement. Each acceptance replaces the
 * previous record as a whole, stamped with its time. updateAcceptedAgreement uses that time to
 * complete only the record it was started for. Both record methods are synchronized, so the
 * timestamp check and the writes do not interleave within one instance.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, in the application's preferences, the latest compliance answer and the agreement the
 * user accepted last.
 */
final class GDPRStorage {

    /**
     * Saved data is found only under these names. Renaming the file or a key makes earlier
     * agreements and answers look absent.
     */
    private static final String PREFERENCES = "MRGSGDPR";
    private static final String KEY_COMPLIANCE_INFO = "complianceInfo";
    private static final String KEY_ACCEPTED = "agreementAccepted";
    private static final String KEY_ACCEPTED_AT = "agreementAcceptedAt";
    private static final String KEY_ACCEPTED_APP_ID = "agreementAppId";
    private static final String KEY_ACCEPTED_VERSION = "agreementVersion";
    private static final String KEY_ACCEPTED_PUBLISHER = "agreementPublisher";
    private static final String KEY_ACCEPTED_REGULATION = "agreementRegulation";
    private static final String KEY_WITH_ADVERTISING = "agreementWithAdvertising";
    private static final String KEY_UNDER_COPPA = "agreementUnderCoppa";

    private final SharedPreferences preferences;

    GDPRStorage(@NonNull Context context) {
        // The application context keeps no activity alive for the life of the GDPR singleton. The
        // raw context is used only if there is none.
        final Context application = context.getApplicationContext();
        this.preferences = (application != null ? application : context)
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    @Nullable
    ComplianceInfo readComplianceInfo() {
        final String stored = preferences.getString(KEY_COMPLIANCE_INFO, null);
        // Both a value that was never stored and a broken one give null, so the caller treats them
        // alike and will read again on its next call.
        if (stored == null) {
            return null;
        }
        try {
            return ComplianceInfo.fromJson(new JSONObject(stored));
        } catch (JSONException e) {
            MRGSLog.error("MRGSGDPR: stored compliance info is broken: " + stored, e);
            return null;
        }
    }

    void writeComplianceInfo(@NonNull ComplianceInfo info) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so readers in this process see the value immediately.
            preferences.edit().putString(KEY_COMPLIANCE_INFO, info.toJson().toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("MRGSGDPR: compliance info not stored", e);
        }
    }

    boolean isAgreementAccepted() {
        return preferences.getBoolean(KEY_ACCEPTED, false);
    }

    /**
     * 0 while no agreement was accepted.
     */
    int readAcceptedVersion() {
        // Paired with GDPR.currentVersion: since this is 0 with no acceptance, any positive
        // current version counts as new.
        return preferences.getInt(KEY_ACCEPTED_VERSION, 0);
    }

    /**
     * Empty while no agreement was accepted or its publisher was not known.
     */
    @NonNull
    String readAcceptedPublisher() {
        return preferences.getString(KEY_ACCEPTED_PUBLISHER, "");
    }

    /**
     * Records an accepted agreement in place of the one before.
     *
     * @return the time of the acceptance, which names this record for updateAcceptedAgreement
     */
    synchronized long writeAcceptedAgreement(@NonNull String appId,
                                             int version,
                                             @NonNull String publisher,
                                             @NonNull MRGSGDPRRegulation regulation,
                                             boolean withAdvertising,
                                             boolean underCoppa) {
        // The time is written in the same edit as the rest of the record, so it always names the
        // record it sits with.
        final long acceptedAt = System.currentTimeMillis();
        preferences.edit()
                .putBoolean(KEY_ACCEPTED, true)
                .putLong(KEY_ACCEPTED_AT, acceptedAt)
                .putString(KEY_ACCEPTED_APP_ID, appId)
                .putInt(KEY_ACCEPTED_VERSION, version)
                .putString(KEY_ACCEPTED_PUBLISHER, publisher)
                .putString(KEY_ACCEPTED_REGULATION, regulation.name())
                .putBoolean(KEY_WITH_ADVERTISING, withAdvertising)
                .putBoolean(KEY_UNDER_COPPA, underCoppa)
                .apply();
        return acceptedAt;
    }

    /**
     * Completes the record made at acceptedAt with the agreement the server names; a later
     * acceptance is left as it is.
     */
    synchronized void updateAcceptedAgreement(long acceptedAt,
                                              int version,
                                              @NonNull String publisher,
                                              @NonNull MRGSGDPRRegulation regulation) {
        // For example, an acceptance at t1, a second acceptance at t2, then the answer for t1
        // arriving: the stored time is t2, not t1, so nothing changes. A missing time reads as 0.
        if (preferences.getLong(KEY_ACCEPTED_AT, 0L) != acceptedAt) {
            return;
        }
        // Only the fields the server knows are replaced. The appId, the advertising and COPPA
        // flags and the time stay as accepted.
        preferences.edit()
                .putInt(KEY_ACCEPTED_VERSION, version)
                .putString(KEY_ACCEPTED_PUBLISHER, publisher)
                .putString(KEY_ACCEPTED_REGULATION, regulation.name())
                .apply();
    }
}
