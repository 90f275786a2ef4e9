// Stand-in for the Chartboost SDK (v9): the CCPA consent, whether the user allows the sale of
// personal data (US privacy string "1YN-") or opts out of it ("1YY-").
package com.chartboost.sdk.privacy.model;

public final class CCPA extends DataUseConsent {

    public static final String CCPA_STANDARD = "us_privacy";

    private final CCPA_CONSENT consent;

    public CCPA(CCPA_CONSENT consent) {
        super(CCPA_STANDARD);
        if (consent == null) {
            throw new IllegalArgumentException("CCPA consent cannot be null");
        }
        this.consent = consent;
    }

    /**
     * The US privacy string of this consent.
     */
    @Override
    public String getConsent() {
        return consent.getValue();
    }

    @Override
    public String toString() {
        return "CCPA{" + consent + "}";
    }

    public enum CCPA_CONSENT {
        OPT_OUT_SALE("1YY-"),
        OPT_IN_SALE("1YN-");

        private final String value;

        CCPA_CONSENT(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
