/*
 * onInterceptRequest is called before the request is queued. onIntegrationResult is called only
 * after a reply arrives, never when the upload fails.
 */
package games.my.mrgs.internal.integration;

/**
 * A module that adds its settings to the integration check request and reads the server's answer.
 */
public interface OnIntegrationInterceptor {

    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult result);
}
