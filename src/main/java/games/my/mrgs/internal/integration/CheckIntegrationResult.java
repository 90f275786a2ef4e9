/*
 * Carries the "response" object of the check reply to the interceptors. MRGSIntegrationCheck
 * builds it and gives an empty map when the reply has none.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The server's answer to the integration check.
 */
public final class CheckIntegrationResult {

    private final MRGSMap originalResponse;

    CheckIntegrationResult(MRGSMap originalResponse) {
        this.originalResponse = originalResponse;
    }

    /**
     * The "response" object of the reply, empty when the reply had none.
     */
    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }
}
