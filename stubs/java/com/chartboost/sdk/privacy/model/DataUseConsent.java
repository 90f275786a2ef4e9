// Stand-in for the Chartboost SDK (v9): a consent the user gave under one privacy standard.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {

    private final String privacyStandard;

    protected DataUseConsent(String privacyStandard) {
        this.privacyStandard = privacyStandard;
    }

    /**
     * The standard this consent belongs to, e.g. "us_privacy" for CCPA.
     */
    public String getPrivacyStandard() {
        return privacyStandard;
    }

    /**
     * The consent's value as the standard writes it.
     */
    public abstract Object getConsent();
}
