/*
 * Static helpers for the authentication module. They resolve MyGames parameters from explicitly
 * registered module params or from a JSON config, check token expiry against MRGS.timeUnix(), and
 * flatten users and tokens into Bundles. Both expiry checks work in seconds and treat an
 * expiration of 0 or less as never expiring.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class AuthUtils {

    /**
     * Keys looked up in the per-module JSON config objects.
     */
    private static final String J_MY_GAMES = "MyGames";
    private static final String J_MY_GAMES_HOST = "host";
    private static final String J_MY_GAMES_CLIENT_ID = "clientId";
    private static final String J_ENABLE = "enable";
    private static final String J_MY_GAMES_USE_DEV_ENVIRONMENT = "devEnvironmentEnabled";
    private static final String J_GOOGLE_GAMES_LIBRARY_VERSION = "libraryVersion";
    private static final String J_GOOGLE_GAMES = "GoogleGames";
    private static final String J_GOOGLE_GAMES_CLIENT_ID = "clientId";
    private static final String J_GOOGLE_GAMES_REQUEST_TOKEN = "RequestToken";
    private static final String J_GOOGLE_GAMES_ONLY_SING_IN = "onlySignIn";

    /**
     * Five minutes in seconds, 300: the window in which isAlmostExpired reports true.
     */
    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    static MRGSMyGamesAuthParams findMyGamesParams(@NonNull final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams, @NonNull final Map<String, JSONObject> configs) {
        // Registered params take priority, and the "MyGames" config is parsed only when no
        // MRGSMyGamesAuthParams entry exists.
        if (modulesParams.containsKey(MRGSMyGamesAuthParams.class)) {
            return (MRGSMyGamesAuthParams) modulesParams.get(MRGSMyGamesAuthParams.class);
        } else {
            return parseMyGamesAuth(configs.get(J_MY_GAMES));
        }
    }

    static MRGSMyGamesAuthParams parseMyGamesAuth(final JSONObject initialConfig) {
        // A null config, or an "enable" flag that is not true, returns null. A missing host or
        // client id becomes the empty string via optString.
        if (initialConfig != null && initialConfig.optBoolean(J_ENABLE, false)) {
            final MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init(initialConfig.optString(J_MY_GAMES_CLIENT_ID));
            params.setHost(initialConfig.optString(J_MY_GAMES_HOST));
            params.setDevEnvironment(initialConfig.optBoolean(J_MY_GAMES_USE_DEV_ENVIRONMENT, false));
            return params;
        } else {
            return null;
        }
    }

    public static boolean isExpired(final MRGSAccessToken token) {
        final long expirationDate = token.getExpirationDate();
        // Example: an expiration of 1000 is expired when now is 1000, but not when now is 999.
        return expirationDate > 0 && expirationDate <= MRGS.timeUnix();
    }

    public static boolean isAlmostExpired(final MRGSAccessToken token) {
        final long expirationDate = token.getExpirationDate();
        // Example: an expiration of 1300 with now at 1000 leaves 300 seconds, which is almost
        // expired, while now at 999 leaves 301, which is not. An already expired token also
        // counts, because the difference is then negative.
        return expirationDate > 0 && (expirationDate - MRGS.timeUnix()) <= MIN_EXPIRED_TIME;
    }

    /**
     * Only some user fields are copied: the full name goes under "name", and first, last and
     * middle names and location are left out.
     */
    public static Bundle toBundle(@NonNull final String socialId, @NonNull final MRGSUser mrgsUser) {
        final Bundle result = new Bundle();
        result.putString("social", socialId);
        result.putString("userId", mrgsUser.getUserId());
        result.putString("name", mrgsUser.getFullName());
        result.putString("nick", mrgsUser.getNickName());
        result.putString("birthDate", mrgsUser.getBirthDate());
        result.putString("gender", mrgsUser.getGender());
        result.putString("avatarUrl", mrgsUser.getAvatarUrl());
        return result;
    }

    public static Bundle toBundle(final MRGSAccessToken accessToken) {
        final Bundle result = new Bundle();
        // A null token yields an empty Bundle rather than null.
        if (accessToken != null) {
            result.putString("accessToken", accessToken.getAccessToken());
            result.putString("tokenSecret", accessToken.getTokenSecret());
            result.putLong("expirationDate", accessToken.getExpirationDate());
        }

        return result;
    }

    private AuthUtils() {
    }
}
