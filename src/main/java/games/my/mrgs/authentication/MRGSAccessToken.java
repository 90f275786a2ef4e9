package games.my.mrgs.authentication;

import android.os.Parcelable;

import java.util.List;

/**
 * Access token of social network
 *
 * @see MRGSAuthentication#getAccessToken(games.my.mrgs.utils.optional.BiConsumer)
 *
 */
public interface MRGSAccessToken extends Parcelable {

    /**
     * Text social id string value.
     * @return social id string value.
     */
    String getSocialId();

    /**
     * Token string issued by the social network for the authenticated user.
     */
    String getAccessToken();

    /**
     * Secret paired with the access token; its presence depends on the provider.
     */
    String getTokenSecret();

    /**
     * Scopes the user actually granted, which may differ from those requested at login.
     */
    List<String> getGrantedScopes();

    /**
     * Expiry as a long timestamp; its unit and epoch come from the implementation.
     */
    long getExpirationDate();
}
