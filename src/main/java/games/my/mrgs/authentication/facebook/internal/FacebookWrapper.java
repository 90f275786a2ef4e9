/*
 * Serves as the MRGSFacebook singleton, since other code casts MRGSFacebook.getInstance() to this
 * type, and forwards each API call to a swappable delegate. The delegate starts as FacebookFake,
 * so calls made before module init only log. MRGSFacebookAuthenticationModule.init installs
 * FacebookCould or FacebookMobile through setBase. Besides the forwarded API, it offers a
 * synchronous getAccessToken, which CredentialsProvider uses to build credentials.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class FacebookWrapper extends MRGSFacebook {

    /**
     * The fake default keeps every call from failing before init, though none of them produce
     * results.
     */
    private MRGSFacebook base = new FacebookFake();

    /**
     * No null check is made, and nothing held by the previous delegate, such as an external-logout
     * listener given to the fake, is carried over.
     */
    public void setBase(MRGSFacebook module) {
        base = module;
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
        base.login(activity, scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        // Logged-in state comes entirely from the delegate, so it is false while the fake is
        // installed.
        return base.isLoggedIn();
    }

    /**
     * Only the two real delegates expose a synchronous token; with the fake or any other base this
     * returns null, which CredentialsProvider treats as no credentials.
     */
    public MRGSAccessToken getAccessToken() {
        if (base instanceof FacebookCould) {
            return ((FacebookCould) base).getAccessToken();
        } else if (base instanceof FacebookMobile) {
            return ((FacebookMobile) base).getAccessToken();
        }
        return null;
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        // The asynchronous variant goes to the delegate, so with the fake the consumer never
        // fires.
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        // The listener reaches only the current delegate; setting it before setBase loses it.
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        base.getFriends(callback);
    }

    @Override
    public void getUserWithId(String id, MRGSAuthentication.UserCallback callback) {
        base.getUserWithId(id, callback);
    }

    @Override
    public void getUsersWithId(List<String> ids, MRGSSocial.FriendsCallback callback) {
        base.getUsersWithId(ids, callback);
    }

    @Override
    public void sendGameRequest(String message, String title, boolean useNativeSuggestions, MRGSSocial.GameRequestResultCallback callback) {
        base.sendGameRequest(message, title, useNativeSuggestions, callback);
    }

    @Override
    public void sendGameRequest(String message, String title, boolean useNativeSuggestions, List<String> excludedIds, MRGSSocial.GameRequestResultCallback callback) {
        base.sendGameRequest(message, title, useNativeSuggestions, excludedIds, callback);
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        base.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback) {
        base.deleteGameRequest(requestId, callback);
    }

}
