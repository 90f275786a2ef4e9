/*
 * Loads a single Graph user profile: by default the current user through the "me" path, or any
 * other path given to the second constructor. The inherited execute fetches and decodes the JSON
 * map off the main thread. The map is parsed into an MRGSUser there, and the user or the error is
 * delivered to the caller's callback on the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Implements request to load information about current user.
 */
public final class UserRequest extends GraphRequest {

    public interface UserRequestCallback {

        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    /**
     * UserRequest constructor
     *
     * @param token The Facebook token.
     */
    public UserRequest(Token token) {
        this(token, "me");
    }

    /**
     * The second argument is the request path.
     */
    public UserRequest(Token token, String path) {
        super(token, path);
    }

    public void execute(final UserRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                // The token's game-login flag, which also chose the Graph host, is passed to the
                // parser; parsing stays on the background thread.
                final MRGSUser user = FacebookUtils.parseUser(data, token.isGameLogin());
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(user));
            }

            @Override
            public void onError(MRGSError error) {
                // Transport, HTTP and decoding errors from the base class all arrive here
                // unchanged.
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
