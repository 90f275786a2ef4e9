/*
 * Loads the current user's app requests from the Graph "me/apprequests" endpoint with a GET. The
 * inherited execute fetches and decodes the JSON map off the main thread. Here the "data" array is
 * pulled out and delivered, like any error, to the caller's callback on the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Implements request to load game requests.
 */
public final class GameRequests extends GraphRequest {

    public GameRequests(Token token) {
        super(token, "me/apprequests");
    }

    public void execute(final MRGSSocial.GameRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                final MRGSList requests = getRequestsFromResponse(response);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(requests));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Never returns null: a null response or a missing "data" entry both give a new empty
     * MRGSList, so the callback always receives a list it can iterate.
     */
    private MRGSList getRequestsFromResponse(MRGSMap response) {
        if (response != null) {
            MRGSList requests = (MRGSList)response.get("data");
            if (requests == null) {
                requests = new MRGSList();
            }
            return requests;
        }
        return new MRGSList();
    }
}
