/*
 * Resolves Google sign-in configuration and converts Play Games players into MRGS users.
 * findGoogleParams prefers a typed MRGSGoogleSignInParams already registered in moduleParams and
 * otherwise parses the raw "GoogleGames" JSON section through parseGoogleGames; null from either
 * path means Google sign-in is not configured.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class GoogleSignInUtils
{

    private static final String J_ENABLE = "enable";
    private static final String J_GOOGLE_GAMES = "GoogleGames";
    private static final String J_GOOGLE_GAMES_CLIENT_ID = "clientId";
    private static final String J_GOOGLE_GAMES_ONLY_SIGN_IN = "onlySignIn";
    private static final String J_GOOGLE_GAMES_REQUEST_TOKEN = "RequestToken";

    @Nullable
    static MRGSGoogleSignInParams findGoogleParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> rawParams)
    {
        // Uses containsKey, so a key that is present but mapped to null returns null and does not
        // fall back to the JSON section.
        if (moduleParams.containsKey(MRGSGoogleSignInParams.class))
        {
            return (MRGSGoogleSignInParams) moduleParams.get(MRGSGoogleSignInParams.class);
        }
        else
        {
            JSONObject google = rawParams.get(J_GOOGLE_GAMES);
            return GoogleSignInUtils.parseGoogleGames(google);
        }
    }

    @Nullable
    static MRGSGoogleSignInParams parseGoogleGames(JSONObject jData)
    {
        // Returns null when the section is absent or "enable" is missing or false. RequestToken
        // defaults to true (TOKEN, otherwise SERVER_AUTH_CODE) and onlySignIn defaults to false
        // (GAMES_SIGN_IN, otherwise SIGN_IN). For example, {"enable":true,"clientId":"id"} yields
        // TOKEN with GAMES_SIGN_IN.
        if (jData != null && jData.optBoolean(J_ENABLE, false))
        {
            MRGSGoogleSignInParams params = MRGSGoogleSignInParams.init(jData.optString(J_GOOGLE_GAMES_CLIENT_ID));
            params.setLoginType(jData.optBoolean(J_GOOGLE_GAMES_REQUEST_TOKEN, true) ? MRGSGoogleSignInParams.LoginType.TOKEN : MRGSGoogleSignInParams.LoginType.SERVER_AUTH_CODE);
            params.setSignInOptions(jData.optBoolean(J_GOOGLE_GAMES_ONLY_SIGN_IN, false) ? MRGSGoogleSignInParams.SignInOptions.SIGN_IN : MRGSGoogleSignInParams.SignInOptions.GAMES_SIGN_IN);
            return params;
        }
        return null;
    }

    public static MRGSUser toMRGSUser(Player player)
    {
        // The high-resolution image URI is preferred; the icon URI is used only when the
        // high-resolution one is null or empty, and if neither is present the avatar URL stays
        // empty.
        String avatarSmall = "";
        if (player.getIconImageUri() != null)
        {
            avatarSmall = player.getIconImageUri().toString();
        }
        String avatar = "";
        if (player.getHiResImageUri() != null)
        {
            avatar = player.getHiResImageUri().toString();
        }
        if (!MRGSStringUtils.isNotEmpty(avatar))
        {
            avatar = avatarSmall;
        }

        return AuthUser
                .builder(player.getPlayerId(), "google_sign_in")
                .withFullName(player.getDisplayName())
                .withAvatarUrl(avatar)
                .build();
    }

}
