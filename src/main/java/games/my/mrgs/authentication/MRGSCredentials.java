package games.my.mrgs.authentication;

/**
 * Class used to hold session-cached
 * user credentials data.
 *
 */
public interface MRGSCredentials {

    /**
     * Get social user id.
     *
     * Returns account id of authenticated social user.
     *
     * @return text account id of social user.
     * @see MRGSUser#getSocialId()
     */
    String getSocialId();

    /**
     * Get a game server user ID.
     *
     * @return a text user ID.
     */
    String getUserId();

    /**
     * Social user object to use inside SDK.
     *
     * Returns a model {@link MRGSUser}
     * instance for the currently logged in user.
     *
     * @return model user instance.
     */
    MRGSUser getUser();

    /**
     * {@link MRGSAccessToken} used as one of the session-cached data.
     *
     * Returns access token provided by social network.
     *
     * @return an access token data.
     */
    MRGSAccessToken getAccessToken();
}
