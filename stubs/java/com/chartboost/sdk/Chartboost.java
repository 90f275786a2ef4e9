// Stand-in for the Chartboost SDK (v9): the entry point that takes the user's data-use consents.
// It keeps the last consent given for each privacy standard so a run can read what was set.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.HashMap;
import java.util.Map;

public final class Chartboost {

    private static final Map<String, DataUseConsent> CONSENTS = new HashMap<>();

    private Chartboost() {
    }

    /**
     * Stores consent under its privacy standard, replacing an earlier one of the same standard.
     */
    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (consent == null) {
            throw new IllegalArgumentException("consent cannot be null");
        }
        synchronized (CONSENTS) {
            CONSENTS.put(consent.getPrivacyStandard(), consent);
        }
    }

    /**
     * The consent last given for privacyStandard (e.g. CCPA.CCPA_STANDARD), or null.
     */
    public static DataUseConsent getDataUseConsent(String privacyStandard) {
        synchronized (CONSENTS) {
            return CONSENTS.get(privacyStandard);
        }
    }
}
