/*
 * Static helpers for the Facebook module. They pick module params from typed config or from the
 * JSON "Facebook" section, map a profile MRGSMap to an MRGSUser, reformat the birthday, build
 * Graph picture URLs, and build the redirect and action-view schemes from an app id. toMRGSToken
 * converts the internal Token to the public MRGSAccessToken.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class FacebookUtils {

    private static final String J_FACEBOOK_APP_ID = "appId";
    private static final String J_ENABLE = "enable";
    private static final String J_FACEBOOK = "Facebook";

    // Facebook profile fields
    private static final String J_USER_ID = "id";
    private static final String J_USER_GENDER = "gender";
    private static final String J_USER_BIRTHDAY = "birthday";
    private static final String J_USER_FIRST_NAME = "first_name";
    private static final String J_USER_LAST_NAME = "last_name";
    private static final String J_USER_MIDDLE_NAME = "middle_name";
    private static final String J_USER_NAME = "name";

    static MRGSFacebookAuthParams findFacebookParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> configParams,
            Map<String, JSONObject> jsonModuleConfig
    ) {
        // Typed params passed by the app take precedence; the JSON section is consulted only when
        // no MRGSFacebookAuthParams entry exists.
        if (configParams.containsKey(MRGSFacebookAuthParams.class)) {
            return (MRGSFacebookAuthParams) configParams.get(MRGSFacebookAuthParams.class);
        } else {
            // A missing "Facebook" key gives null here, and parseFacebook then returns null
            // params.
            return parseFacebook(jsonModuleConfig.get(J_FACEBOOK));
        }
    }

    static MRGSFacebookAuthParams parseFacebook(JSONObject data) {
        if (data != null) {
            // A missing or false "enable" yields null, which module init treats as Facebook being
            // off.
            boolean enable = data.optBoolean(J_ENABLE, false);
            if (enable) {
                String appId = data.optString(J_FACEBOOK_APP_ID);
                return MRGSFacebookAuthParams.init(appId);
            }
        }
        return null;
    }

    public static MRGSUser parseUser(MRGSMap profile, boolean isGameDomain) {
        // A profile without an id gets "-1", and that value also goes into the avatar URL; other
        // missing fields become empty strings, and the birthday is passed through raw, not via
        // parseBirthday.
        String id = (String) profile.get(J_USER_ID, "-1");
        return AuthUser.builder(id, "facebook")
                .withFirstName((String) profile.get(J_USER_FIRST_NAME, ""))
                .withLastName((String) profile.get(J_USER_LAST_NAME, ""))
                .withMiddleName((String) profile.get(J_USER_MIDDLE_NAME, ""))
                .withFullName((String) profile.get(J_USER_NAME, ""))
                .withBirthDate((String) profile.get(J_USER_BIRTHDAY, ""))
                .withGender((String) profile.get(J_USER_GENDER, ""))
                .withAvatarUrl(getAvatarUrl(id, isGameDomain))
                .build();
    }


    static String parseBirthday(MRGSMap profile) {
        // Reformats month-first to day-first, e.g. "03/25/1990" becomes "25.03.1990"; a missing or
        // empty value gives "".
        String birthDayString = (String) profile.get(J_USER_BIRTHDAY, null);
        if (MRGSStringUtils.isEmpty(birthDayString)) {
            return "";
        }

        // Parses with the default locale and formats with English; a parse exception is logged and
        // leaves the result as "".
        SimpleDateFormat facebookFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        String result = "";
        try {
            Date date = facebookFormat.parse(birthDayString);
            SimpleDateFormat businessFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            if (date != null)
                result = businessFormat.format(date);
        } catch (Exception e) {
            MRGSLog.error("FacebookUtils#parseBirthday failed: " + e);
        }

        return result;
    }


    private static final String FACEBOOK_VERSION = "v11.0";

    public static String getAvatarUrl(String id, boolean isGameDomain) {
        return getAvatarUrl(id, 0, 0, isGameDomain);
    }

    /**
     * Size is left out only when both are 0; width 0 with height 0 gives the plain picture
     * URL, e.g. ".../v11.0/123/picture", while 50x60 adds "?width=50&height=60".
     */
    public static String getAvatarUrl(String id, int width, int height, boolean isGameDomain) {

        // The system property, when set, overrides both hosts; otherwise isGameDomain picks
        // graph.fb.gg over graph.facebook.com.
        String graph = System.getProperty(AvatarRequest.GRAPH_HOST_PROPERTY, isGameDomain ? "https://graph.fb.gg" : "https://graph.facebook.com");
        if (width == 0 && height == 0) {
            return String.format(Locale.US, "%s/%s/%s/picture", graph, FACEBOOK_VERSION, id);
        }

        return String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", graph, FACEBOOK_VERSION, id, width, height);
    }

    public static String getRedirectUrl(String appId) {
        return "fb" + appId + "://authorize";
    }

    public static String getActionViewUrl(String appId) {
        return "fbconnect://cct." + appId;
    }

    public static MRGSAccessToken toMRGSToken(Token token) {
        // The expiry is passed on in the same units Token stores it, an absolute time from
        // MRGS.timeUnix, and the scopes are the list getGrantedScope returns.
        return AuthToken.builder("facebook")
                .withAccessToken(token.getAccessToken())
                .withExpirationDate(token.getExpireDate())
                .withGrantedScopes(token.getGrantedScope())
                .build();
    }

    private FacebookUtils() {

    }
}
