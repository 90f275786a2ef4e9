/*
 * Reads the SDK configuration from one JSON object into final fields, once, in the constructor, so
 * the getters never touch the JSON again. Flat keys become strings, numbers and flags, with
 * fallbacks for missing values. Each of three optional nested objects is handed to its own config
 * type's from method. The serialized input is kept alongside. Instances are made only through the
 * package-private from factory, so code outside this package can read a config but cannot build
 * one.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Immutable object of the MRGS SDK configuration
 */
public final class MRGSConfig {
    /**
     * JSON key names read by the constructor; renaming one changes which input field is read, and
     * a missing key quietly yields that field's fallback value.
     */
    private static final String J_BUNDLE_ID = "bundleId";
    private static final String J_EXTERN_ID = "externId";
    private static final String J_GDPR_DATE = "gdprDate";
    private static final String J_GDPR_VERSION = "gdprVersion";
    private static final String J_MY_GAMES_LOCALE = "mygamesLocale";
    private static final String J_PLATFORM_NUM = "platformNum";
    private static final String J_PLATFORM_TITLE = "platformTitle";
    private static final String J_TEST_PROJECT = "testProject";
    private static final String J_BILLING_VERSION = "billingVersion";
    private static final String J_SHOWCASE = "showcase";
    private static final String J_IRON_SOURCE = "ironsource";
    private static final String J_IRON_SOURCE_ADAPTER = "ironsource-adapter";
    private static final String J_AF_AD_REVENUE_REPORTING_ENABLED = "afAdRevenueReportingEnabled";

    /**
     * Fallbacks used when the gdprDate or gdprVersion key is absent or not a number; both hold the
     * same numeric value, one as a long and one as an int.
     */
    static final long DEFAULT_GDPR_DATE = 1591736400L;
    static final int DEFAULT_GDPR_VERSION = 1591736400;
    /**
     * Default billing version; it is not 2, so a config without billingVersion reports the new
     * billing as unavailable.
     */
    static final int DEFAULT_BILLING_CODE_BASE = 1;

    @NonNull
    private final String bundleId;
    @NonNull
    private final String externId;
    private final long gdprDate;
    private final int gdprVersion;
    /**
     * True only when mygamesLocale is exactly 1.
     */
    private final boolean shouldUseLocaleForMyGames;
    private final int platformNum;
    @NonNull
    private final String platformTitle;
    private final boolean isTestProject;
    private final boolean isNewBillingAvailable;
    private final boolean isAfAdRevenueReportingEnabled;
    @Nullable
    private final ShowcaseConfig showcaseConfig;

    @Nullable
    private final IronSourceConfig ironSourceConfig;
    @Nullable
    private final IronSourceAdapterConfig ironSourceAdapterConfig;

    /**
     * Text form of the JSON the config was built from, taken after every other field was read.
     */
    @NonNull
    private final String originalJson;

    private MRGSConfig(@NonNull JSONObject json) {
        // optString yields an empty string for a missing key, which is why these String fields can
        // be marked non-null.
        this.bundleId = json.optString(J_BUNDLE_ID);
        this.externId = json.optString(J_EXTERN_ID);
        this.gdprDate = json.optLong(J_GDPR_DATE, DEFAULT_GDPR_DATE);
        this.gdprVersion = json.optInt(J_GDPR_VERSION, DEFAULT_GDPR_VERSION);
        // Any value other than 1 leaves this false, including a missing key, which optInt reads as
        // 0.
        this.shouldUseLocaleForMyGames = json.optInt(J_MY_GAMES_LOCALE) == 1;
        this.platformNum = json.optInt(J_PLATFORM_NUM);
        this.platformTitle = json.optString(J_PLATFORM_TITLE);
        this.isTestProject = json.optBoolean(J_TEST_PROJECT);
        // Only a billingVersion of exactly 2 enables the new billing: a missing key gives 1 and
        // false, 2 gives true, and 3 gives false.
        this.isNewBillingAvailable = json.optInt(J_BILLING_VERSION, DEFAULT_BILLING_CODE_BASE) == 2;
        this.isAfAdRevenueReportingEnabled = json.optBoolean(J_AF_AD_REVENUE_REPORTING_ENABLED);

        // optJSONObject returns null when the key is missing or holds a non-object value, so each
        // nested config stays null in those cases; that is why their getters are nullable.
        JSONObject showcaseJson = json.optJSONObject(J_SHOWCASE);
        this.showcaseConfig = showcaseJson != null ? ShowcaseConfig.from(showcaseJson) : null;

        JSONObject ironSourceJson = json.optJSONObject(J_IRON_SOURCE);
        this.ironSourceConfig = ironSourceJson != null ? IronSourceConfig.from(ironSourceJson) : null;

        JSONObject ironSourceAdapterJson = json.optJSONObject(J_IRON_SOURCE_ADAPTER);
        this.ironSourceAdapterConfig = ironSourceAdapterJson != null ? IronSourceAdapterConfig.from(ironSourceAdapterJson) : null;

        // Kept as a string rather than as the mutable JSONObject.
        this.originalJson = json.toString();
    }

    @NonNull
    static MRGSConfig from(@NonNull JSONObject json) {
        return new MRGSConfig(json);
    }
    
    @NonNull
    public String getBundleId() {
        return bundleId;
    }

    @NonNull
    public String getExternId() {
        return externId;
    }

    public long getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public int getPlatformNum() {
        return platformNum;
    }

    @NonNull
    public String getPlatformTitle() {
        return platformTitle;
    }

    public boolean isTestProject() {
        return isTestProject;
    }

    public boolean isNewBillingAvailable() {
        return isNewBillingAvailable;
    }

    @Nullable
    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    @Nullable
    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    @Nullable
    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return isAfAdRevenueReportingEnabled;
    }

    @NonNull
    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        // Includes originalJson, so every configured value appears twice in the output, once
        // parsed and once raw.
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", afAdRevenueReportingEnabled=" + isAfAdRevenueReportingEnabled +
                ", originalJson='" + originalJson + '\'' +
                ", showcaseConfig=" + showcaseConfig +
                ", ironSourceConfig=" + ironSourceConfig +
                ", ironSourceAdapterConfig=" + ironSourceAdapterConfig +
                '}';
    }

}
