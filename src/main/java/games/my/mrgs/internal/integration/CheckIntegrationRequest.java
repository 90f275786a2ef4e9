/*
 * Gathers the POST parameters that interceptors add through addPostParam. build then wraps them
 * into the two-part map the transfer manager queues, with the check action as the GET parameter.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The integration check request: the action and the parameters the modules add to its body.
 */
public final class CheckIntegrationRequest {

    private final MRGSMap post = new MRGSMap();

    public void addPostParam(String key, Object value) {
        post.put(key, value);
    }

    /**
     * The request in the transfer manager's form.
     */
    MRGSMap build() {
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", MRGSIntegrationCheck.ACTION));
        request.put("POST", post);
        return request;
    }
}
