/*
 * Sends the delete of one received request as a Graph call on the current token. It turns the JSON
 * answer into the GameRequestDeleteCallback outcome.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Deletes one app request of the user: the request id is the path, and since the REST client only
 * sends GET and POST, the delete is a POST with the Graph method override "method=delete". The
 * answer is {"success":true}.
 */
public final class DeleteGameRequest extends GraphRequest {

    public DeleteGameRequest(@NonNull Token token, @NonNull String requestId) {
        super(token, requestId);
        addParam("method", "delete");
    }

    /**
     * Anything but "success": true is reported as an error. Both outcomes arrive on the UI thread.
     */
    public void execute(@NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                // Boolean.TRUE.equals treats a missing key, a null, or a string "true" as not
                // deleted. Only a parsed boolean true counts as success.
                if (Boolean.TRUE.equals(data.get("success"))) {
                    MRGSThreadUtil.runOnUiThread(callback::onSuccess);
                } else {
                    final MRGSError error = AuthErrors.apiError("Game request was not deleted");
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            }

            @Override
            public void onError(MRGSError error) {
                // Network and API errors from the base request pass through unchanged, only moved
                // to the UI thread.
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.POST);
    }
}
