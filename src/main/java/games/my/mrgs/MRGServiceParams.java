/*
 * Settings object. Four values are fixed at construction. The deferred-push flag and the two push
 * icons only have getters and keep their defaults, false and null.
 */
package games.my.mrgs;

/**
 * The settings the service starts with. The application id, the store platform, the billing
 * substitution and the billing version of the first run come from the start; the other settings
 * keep their defaults, which the modules read as "not set" (push icons then come from the manifest
 * meta-data).
 */
public final class MRGServiceParams {

    private final String appId;
    private final MRGSPlatform platform;
    private final int billingVersionAtFirstRun;
    private final String billingSubstitution;
    private boolean deferredPushStart;
    private String pushIcon;
    private String pushIconLarge;

    /**
     * The argument order differs from the field order: the billing version comes before the
     * platform.
     */
    public MRGServiceParams(String appId, int billingVersionAtFirstRun, MRGSPlatform platform, String billingSubstitution) {
        this.appId = appId;
        this.billingVersionAtFirstRun = billingVersionAtFirstRun;
        this.platform = platform;
        this.billingSubstitution = billingSubstitution;
    }

    public String getAppId() {
        return appId;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * The billing version the remote config gave on the first run that received one, 1 until then.
     */
    public int getBillingVersionAtFirstRun() {
        return billingVersionAtFirstRun;
    }

    /**
     * Passed through unchanged; null is stored as given.
     */
    public String getBillingSubstitution() {
        return billingSubstitution;
    }

    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    public String getPushIcon() {
        return pushIcon;
    }

    public String getPushIconLarge() {
        return pushIconLarge;
    }
}
