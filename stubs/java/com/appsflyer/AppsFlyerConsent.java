// Stand-in for the AppsFlyer SDK's AppsFlyerConsent: the user's consent (whether GDPR applies, and
// if so whether data usage and ads personalization are allowed) handed to the AppsFlyer library.
package com.appsflyer;

/**
 * Built only through forGDPRUser and forNonGDPRUser. A user outside GDPR carries no consent
 * answers; both read as false here.
 */
public final class AppsFlyerConsent {

    private final boolean userSubjectToGDPR;
    private final boolean hasConsentForDataUsage;
    private final boolean hasConsentForAdsPersonalization;

    private AppsFlyerConsent(boolean userSubjectToGDPR, boolean hasConsentForDataUsage,
                             boolean hasConsentForAdsPersonalization) {
        this.userSubjectToGDPR = userSubjectToGDPR;
        this.hasConsentForDataUsage = hasConsentForDataUsage;
        this.hasConsentForAdsPersonalization = hasConsentForAdsPersonalization;
    }

    /**
     * A user GDPR applies to, with the answers the user gave.
     */
    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    /**
     * A user GDPR does not apply to.
     */
    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false, false, false);
    }

    public boolean isUserSubjectToGDPR() {
        return userSubjectToGDPR;
    }

    public boolean getHasConsentForDataUsage() {
        return hasConsentForDataUsage;
    }

    public boolean getHasConsentForAdsPersonalization() {
        return hasConsentForAdsPersonalization;
    }
}
