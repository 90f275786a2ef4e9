/*
 * Builds GET oauth/access_token for the current token and normalizes the answer's expiry into an
 * Integer "expires_at". It applies the answer to a copy of the token and passes the copy to
 * FacebookLogin only if it is still valid.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Extends the life of the current token: GET oauth/access_token with the SDK grant type, which
 * needs no app secret. The answer carries the new access token and its absolute expiry
 * ("expires_at", Unix seconds).
 */
public final class TokenRequest extends GraphRequest {

    private static final String GRANT_TYPE = "fb_extend_sso_token";
    private static final String GAME_GRANT_TYPE = "fb_extend_game_sso_token";

    public TokenRequest(@NonNull String appId, @NonNull Token token) {
        super(token, "oauth");
        // Added as its own component so the separator stays a real "/".
        addPath("access_token");
        // Tokens from a game login use the game grant type; all others use the standard one.
        addParam("grant_type", token.isGameLogin() ? GAME_GRANT_TYPE : GRANT_TYPE);
        // The app id goes as client_id, since the grant needs no secret.
        addParam("client_id", appId);
    }

    /**
     * The refreshed token is a new object built from the current one, so the current token is
     * untouched until the caller takes the result. Both outcomes arrive on the UI thread.
     */
    public void execute(@NonNull final FacebookLogin callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                // Built from the current token's values, so fields missing from the answer keep
                // their current values.
                final Token refreshed = new Token(token.getAccessToken(), token.getExpireDate(), token.getGrantedScope());
                // Token.refresh reads "expires_at" as an Integer: other number types are narrowed,
                // a relative "expires_in" is turned into the absolute expiry, and anything else is
                // dropped so the old expiry stays.
                final Object expiresAt = data.get("expires_at");
                final Object expiresIn = data.get("expires_in");
                if (expiresAt instanceof Number) {
                    data.put("expires_at", ((Number) expiresAt).intValue());
                } else if (expiresIn instanceof Number) {
                    // Example: with MRGS.timeUnix() at 1000 and "expires_in" 3600, "expires_at"
                    // becomes 4600.
                    data.put("expires_at", (int) (MRGS.timeUnix() + ((Number) expiresIn).longValue()));
                } else {
                    data.remove("expires_at");
                }
                // A token that is not a string is removed, so refresh only ever sees a string
                // access token.
                if (!(data.get(Token.ACCESS_TOKEN_KEY) instanceof String)) {
                    data.remove(Token.ACCESS_TOKEN_KEY);
                }
                refreshed.refresh(data);
                // An answer whose expiry is already past ends as an error, and the caller never
                // gets the expired token.
                if (refreshed.isValid()) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(refreshed));
                } else {
                    final MRGSError error = AuthErrors.apiError("Refreshed token is expired");
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
