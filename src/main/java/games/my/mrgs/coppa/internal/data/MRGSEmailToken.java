/*
 * The immutable state of one request token as the check answer reports it, built from JSON only
 * within this package.
 */
package games.my.mrgs.coppa.internal.data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The state of one e-mail request: valid while it can still be confirmed (false once expired or
 * unknown to the server), proceeded once a parent confirmed it.
 */
public final class MRGSEmailToken {

    private final String token;
    private final boolean valid;
    private final boolean proceeded;

    private MRGSEmailToken(String token, boolean valid, boolean proceeded) {
        this.token = token;
        this.valid = valid;
        this.proceeded = proceeded;
    }

    /**
     * Reads {"token", "valid", "proceeded"}; a missing flag is read as false.
     */
    @NonNull
    static MRGSEmailToken from(@NonNull JSONObject data) {
        // Reading is lenient: a missing token becomes "", and any flag that is not readable as
        // true reads as false. An unreadable item therefore looks invalid and not confirmed, and
        // does not throw.
        return new MRGSEmailToken(data.optString("token"), data.optBoolean("valid"), data.optBoolean("proceeded"));
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isProceeded() {
        return proceeded;
    }

    @Override
    public String toString() {
        return "MRGSEmailToken{token='" + token + "', valid=" + valid + ", proceeded=" + proceeded + '}';
    }
}
