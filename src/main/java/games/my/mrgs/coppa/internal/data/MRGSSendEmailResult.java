/*
 * The immutable result of a create-email call: the address and token read from the server's
 * "response" object.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The server's answer to an e-mail request: the address the request went to and its token.
 */
public final class MRGSSendEmailResult {

    private final String email;
    private final String token;

    private MRGSSendEmailResult(String email, String token) {
        this.email = email;
        this.token = token;
    }

    /**
     * Reads {"email", "token"}; a missing field is read as "".
     */
    @NonNull
    public static MRGSSendEmailResult from(@NonNull JSONObject data) {
        // optString never throws, so reading cannot fail here. CoppaApiImpl has already rejected
        // an empty token, but the address is "" if the server leaves it out.
        return new MRGSSendEmailResult(data.optString("email"), data.optString("token"));
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "MRGSSendEmailResult{email='" + email + "', token='" + token + "'}";
    }
}
