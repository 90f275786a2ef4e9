package games.my.mrgs.authentication;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * MRGS authentication interface.
 */
public interface MRGSAuthentication {
    /**
     * Set user logout listener.
     *
     * Sets the listener to notify whenever external user
     * logouts from social network connect.
     *
     * @param listener {@link OnExternalLogoutListener} object to set
     */
    void setOnExternalLogoutListener(OnExternalLogoutListener listener);

    /**
     * Authenticate user via social identity provider.
     *
     * @param activity   the context
     * @param callback   event
     */
    void login(final Activity activity, MRGSLoginCallback callback);

    /**
     * Authenticate user via social identity provider.
     *
     * Perform authorization with specified scope.
     *
     * @param activity   the context
     * @param scope      provider's scope
     * @param callback   event
     */
    void login(final Activity activity, List<String> scope, MRGSLoginCallback callback);

    /**
     * Authenticate user via social identity provider.
     *
     * @param callback   result callback
     * @deprecated replaced by {@link #login(Activity, MRGSLoginCallback)}
     */
    @Deprecated
    void login(final MRGSLoginCallback callback);

    /**
     * Authenticate user via social identity provider.
     *
     * @param scope    the social network scope
     * @param callback result callback
     * @deprecated replaced by {@link #login(Activity, List, MRGSLoginCallback)}
     */
    @Deprecated
    void login(List<String> scope, final MRGSLoginCallback callback);

    /**
     * Check whether the user is logged in.
     *
     * @return true if the user is logged in and false if not.
     */
    boolean isLoggedIn();

    /**
     * Get logged in user identifier.
     *
     * @return user identifier.
     */
    String getSocialId();

    /**
     * End user session.
     */
    void logout();

    /**
     * Gets user's access token from authenticated
     * social network.
     *
     * @param handler   event handler to handle {@link MRGSAccessToken}
     *                  or {@link MRGSError} object.
     */
    void getAccessToken(final BiConsumer<MRGSAccessToken, MRGSError> handler);

    /**
     * Get the current user's properties from social identity provider.
     *
     * @param callback result callback
     */
    void getCurrentUser(UserCallback callback);

    /**
     * Get the user's social avatar image.
     *
     * @param user  the MRGSUser object
     * @param width width of the image
     * @param height height of the image
     * @param callback result callback
     */
    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    /**
     * Get the user's social avatar image.
     *
     * @param user  the MRGSUser object
     * @param callback result callback
     */
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    /**
     * Callback for {@link #getCurrentUser(UserCallback)}.
     */
    interface UserCallback {
        /**
         * Receives the current user's properties from the social identity provider.
         */
        void onSuccess(MRGSUser user);

        /**
         * Receives the failure when the current user cannot be fetched.
         */
        void onError(MRGSError error);
    }

    /**
     * Interface for callback to be invoked when user logged out externally.
     */
    interface OnExternalLogoutListener {

        /**
         * This method called when user logged out externally.
         *
         * @param action      the action called after logout
         */
        void onUserLogout(final String action);
    }
}
