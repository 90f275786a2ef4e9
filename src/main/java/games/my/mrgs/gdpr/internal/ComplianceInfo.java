/*
 * Turns the server's compliance JSON for one project into an immutable value, and back into a JSON
 * form for storage. fromResponse checks the server envelope and reads its "response" object.
 * toJson and fromJson save and restore the same fields, adding the appId, through the one private
 * constructor. GDPR caches the result in memory and GDPRStorage keeps it in preferences. Missing
 * fields never fail: they take org.json's defaults.
 */
package games.my.mrgs.gdpr.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.gdpr.MRGSGDPRRegulation;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's compliance answer for a project and the user's country (pub/projectComplianceInfo.php):
 * which regulations apply to the user and the project's current agreement.
 */
public final class ComplianceInfo {

    /**
     * The same keys serve the server's "response" object and the stored form. That lets fromJson
     * reuse the constructor that fromResponse uses.
     */
    private static final String J_STATUS = "status";
    private static final String J_RESPONSE = "response";
    private static final String J_ERROR_TEXT = "errorText";
    private static final String J_APP_ID = "appId";
    private static final String J_COUNTRY = "country";
    private static final String J_UNDER_CCPA = "underCCPA";
    private static final String J_UNDER_COPPA = "underCOPPA";
    private static final String J_REGULATION = "regulation";
    private static final String J_AGREEMENT_VERSION = "agreementVersion";
    private static final String J_PUBLISHER = "publisher";

    @NonNull
    private final String appId;
    @NonNull
    private final String country;
    private final boolean underCCPA;
    private final boolean underCOPPA;
    @NonNull
    private final MRGSGDPRRegulation regulation;
    private final int agreementVersion;
    @NonNull
    private final String publisher;

    /**
     * The opt* getters give "", false or 0 for missing keys, so a partial answer still builds. For
     * example, an answer with no "publisher" yields an empty publisher.
     */
    private ComplianceInfo(@NonNull String appId, @NonNull JSONObject json) {
        this.appId = appId;
        this.country = json.optString(J_COUNTRY);
        this.underCCPA = json.optBoolean(J_UNDER_CCPA);
        this.underCOPPA = json.optBoolean(J_UNDER_COPPA);
        this.regulation = regulation(json.optString(J_REGULATION));
        this.agreementVersion = json.optInt(J_AGREEMENT_VERSION);
        this.publisher = json.optString(J_PUBLISHER);
    }

    /**
     * Reads the server's answer {"status": 200, "response": {...}}; a status other than 200 or a
     * missing "response" is an error.
     */
    @NonNull
    static ComplianceInfo fromResponse(@NonNull String appId, @NonNull String body) throws JSONException {
        final JSONObject json = new JSONObject(body);
        // A body with no "status" counts as 200. So {"response": {...}} alone is accepted, while
        // {"status": 200} with no "response" throws.
        final int status = json.optInt(J_STATUS, 200);
        final JSONObject response = json.optJSONObject(J_RESPONSE);
        if (status != 200 || response == null) {
            throw new JSONException("no compliance info, status " + status + ": " + json.optString(J_ERROR_TEXT));
        }
        return new ComplianceInfo(appId, response);
    }

    /**
     * Reads the form written by toJson.
     */
    @NonNull
    static ComplianceInfo fromJson(@NonNull JSONObject json) {
        // The appId comes from the stored JSON itself, because toJson writes it next to the
        // server's fields.
        return new ComplianceInfo(json.optString(J_APP_ID), json);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        // The regulation is written as its enum name, so regulation() reads it back exactly. For
        // example, PIPA is stored as "PIPA".
        return new JSONObject()
                .put(J_APP_ID, appId)
                .put(J_COUNTRY, country)
                .put(J_UNDER_CCPA, underCCPA)
                .put(J_UNDER_COPPA, underCOPPA)
                .put(J_REGULATION, regulation.name())
                .put(J_AGREEMENT_VERSION, agreementVersion)
                .put(J_PUBLISHER, publisher);
    }

    /**
     * An unknown or missing regulation means the general agreement.
     */
    @NonNull
    private static MRGSGDPRRegulation regulation(String name) {
        for (MRGSGDPRRegulation value : MRGSGDPRRegulation.values()) {
            // Comparison is case-insensitive, so "pipa" gives PIPA. Uppercasing with
            // Locale.ENGLISH keeps letters like "i" from changing under a Turkish default locale.
            // name is never null here, because optString gives "" for a missing key.
            if (value.name().equals(name.toUpperCase(Locale.ENGLISH))) {
                return value;
            }
        }
        return MRGSGDPRRegulation.GDPR;
    }

    public boolean isUnderCCPA() {
        return underCCPA;
    }

    public boolean isUnderCOPPA() {
        return underCOPPA;
    }

    @NonNull
    String getAppId() {
        return appId;
    }

    @NonNull
    MRGSGDPRRegulation getRegulation() {
        return regulation;
    }

    /**
     * 0 when the server gave no version.
     */
    int getAgreementVersion() {
        return agreementVersion;
    }

    /**
     * Empty when the server gave no publisher.
     */
    @NonNull
    String getPublisher() {
        return publisher;
    }

    @NonNull
    @Override
    public String toString() {
        return "ComplianceInfo{" +
                "appId='" + appId + '\'' +
                ", country='" + country + '\'' +
                ", underCCPA=" + underCCPA +
                ", underCOPPA=" + underCOPPA +
                ", regulation=" + regulation +
                ", agreementVersion=" + agreementVersion +
                ", publisher='" + publisher + '\'' +
                '}';
    }
}
