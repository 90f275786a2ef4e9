/*
 * Persists AppsFlyer TCF settings as one JSON string under a single key in a private
 * SharedPreferences file. write replaces the whole entry with the type and, when provided, three
 * consent flags. readTCFType and readConsent each reparse that same string on their own. Both
 * readers return null when nothing is stored or the JSON cannot be parsed.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import android.content.SharedPreferences
import com.appsflyer.AppsFlyerConsent
import games.my.mrgs.MRGSLog
import org.json.JSONObject

class Storage(val context: Context) {

    /**
     * The preferences are looked up on each call rather than cached. Every method uses this same
     * file name, so renaming it would leave earlier stored data unread.
     */
    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("mrgservice.comon.analytics_shared_preferences", Context.MODE_PRIVATE)

    /**
     * Returns true once write has run, even if the stored JSON later fails to parse.
     */
    fun hasTctCache(): Boolean = prefs().getString("tcfCache", null) != null

    /**
     * Writes consent and type to SP.
     *
     * @param type Type (Automatic or Manual)
     * @param consent Consent
     */
    @JvmOverloads
    fun write(type: TCFType, consent: AppsFlyerConsent? = null) {
        val json = JSONObject()
        json.put("tcfType", type.value)
        // When consent is null, the GDPR keys are left out. A later readConsent then reads
        // user_subject_to_gdpr as false and returns a non-GDPR consent.
        consent?.let {
            json.put("user_subject_to_gdpr", it.isUserSubjectToGDPR)
            json.put("data_usage", it.hasConsentForDataUsage)
            json.put("ads_personalization", it.hasConsentForAdsPersonalization)
        }
        prefs().edit().apply {
            putString("tcfCache", json.toString())
            // apply writes to disk asynchronously, but reads in this process see the new value at
            // once.
            apply()
        }
    }

    /**
     * Reads TCF Type from SP.
     *
     * @return TCF Type
     */
    fun readTCFType(): TCFType? {
        val jsonString = prefs().getString("tcfCache", null)
        if (jsonString.isNullOrEmpty()) {
            return null
        }
        return try {
            // A missing tcfType matches neither value and ends in the logged null branch.
            val typeString = JSONObject(jsonString).optString("tcfType")
            when {
                typeString == TCFType.AUTOMATIC.value -> TCFType.AUTOMATIC
                typeString == TCFType.MANUAL.value -> TCFType.MANUAL
                else -> {
                    MRGSLog.d("MRGSAppsFlyer error, unknown tcf type: $typeString")
                    null
                }
            }
        } catch (e: Exception) {
            MRGSLog.d("MRGSAppsFlyer error, couldn't read tcf type: $e")
            null
        }
    }

    /**
     * Reads AppsFlyer Consent from SP.
     *
     * @return AppsFlyer Consent
     */
    fun readConsent(): AppsFlyerConsent? {
        val jsonString = prefs().getString("tcfCache", null)
        if (jsonString.isNullOrEmpty()) {
            return null
        }
        try {
            val json = JSONObject(jsonString)
            val isUserSubjectToGDPR = json.optBoolean("user_subject_to_gdpr")
            // Consent flags are read only for GDPR users. For other users, any stored data_usage
            // and ads_personalization values are ignored.
            return if (!isUserSubjectToGDPR) {
                AppsFlyerConsent.forNonGDPRUser()
            } else {
                val hasConsentForDataUsage = json.optBoolean("data_usage")
                val hasConsentForAdsPersonalization = json.optBoolean("ads_personalization")
                AppsFlyerConsent.forGDPRUser(hasConsentForDataUsage, hasConsentForAdsPersonalization)
            }
        } catch (e: Exception) {
            MRGSLog.d("MRGSAppsFlyer error, couldn't read consent: $e")
            return null
        }
    }
}
