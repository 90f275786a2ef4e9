/*
 * Implements the Facebook provider for MRGS authentication and social calls on mobile, with
 * browser login through Custom Tabs, a persisted token, user and friend lookups, and game
 * requests. The constructor loads the saved token from TokenStorage and, if it is valid, starts a
 * silent refresh. Login runs LoginController, then OnLoginCallbackProxy, then an UpdatePermissions
 * request, then MRGSLoginPermissions, which stores the token and calls getCurrentUser, and finally
 * MRGSUserInfoCallbackInterceptor, which builds the Credentials. A token refresh runs
 * TokenRequest, then updatePermissions, then notifyRefreshToken, and callers that arrive while it
 * runs wait in authInfoCallbacks. The token, currentUser, cachedUsers and that queue are instance
 * state shared by all of these paths.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.TokenRequest;
import games.my.mrgs.authentication.facebook.internal.api.UpdatePermissions;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Most data calls first check isLoggedIn so that token.get() is only reached while a token is
 * present. Login and sendGameRequest do not need a token, because they use only the app's Facebook
 * id.
 */
public final class FacebookMobile extends MRGSFacebook {

    /**
     * Users keyed by user id, filled by getUserWithId and getUsersWithId and emptied only by
     * logout.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    @NonNull
    private final TokenStorage storage;
    @NonNull
    private final AppSettings appSettings;
    @NonNull
    private Optional<Token> token;
    @NonNull
    private Optional<MRGSUser> currentUser = Optional.empty();

    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Set when a refresh failure forces a logout before any listener is registered;
     * setOnExternalLogoutListener later delivers it once.
     */
    private boolean pendingExternalLogout;

    /**
     * Callers waiting for a token refresh that is in progress; a non-empty list means a refresh is
     * running. Every access synchronizes on the list itself.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();

    public FacebookMobile(@NonNull AppSettings settings) {
        appSettings = settings;
        storage = new TokenStorage(settings.getEncryptString());
        // Whatever storage returns becomes the in-memory token, so no network call is needed to
        // restore a previous session.
        token = storage.load();
        if (isLoggedIn()) {
            // Uses an empty consumer, so the only visible effects are a renewed token or, on a
            // non-connection error, a logout. Because no listener can be set yet at this point,
            // that logout is left pending.
            refreshToken(Consumers.emptyBiConsumer());
        }
        // Marks the Facebook integration as initialized in the diagnostics.
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "facebook";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Passing an empty list still sends every permission already held in appSettings, because
        // the browser request takes its list from there.
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        // With no current activity the error goes to the callback at once on the calling thread,
        // not through the UI thread.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
        } else {
            login(activity, permissions, callback);
        }
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        MRGSLog.vp("Facebook, permissions requested: " + permissions);
        // The list sent to the browser comes from appSettings.getPermissions() rather than from
        // the argument, so permissions added by earlier calls stay part of later logins.
        appSettings.addPermissions(permissions);
        if (Utility.isCustomTabSupported(activity)) {
            // A copy of the permission set is passed so the controller does not hold the settings'
            // own collection.
            LoginController.loginInChromeTabs(activity,
                    appSettings.getFacebookId(),
                    new ArrayList<>(appSettings.getPermissions()),
                    new OnLoginCallbackProxy(this, callback));
        } else {
            // The missing-browser error is posted to the UI thread, unlike the missing-activity
            // error above.
            MRGSThreadUtil.runOnUiThread(() ->
                    callback.onError(AuthErrors.browserNotFound()));
        }
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Clears both the in-memory token and storage, and the friends cache.
        resetToken();
        // Logout does not call the external logout listener; only a failed token refresh does
        // that.
        currentUser = Optional.empty();
        cachedUsers.clear();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        // The pending logout is cleared only once a non-null listener has received it, so setting
        // null keeps it waiting.
        if (pendingExternalLogout && externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        // Checks only that a token is present, so a stored token that fails isValid is still
        // converted and returned, unlike in isLoggedIn.
        return token.isPresent() ? FacebookUtils.toMRGSToken(token.get()) : null;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The callback may run at once with the current token or an error, or later when a refresh
        // finishes.
        refreshToken(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            // The avatar request also takes the token's game-login flag; width and height are left
            // to the request's defaults.
            AvatarRequest request = new AvatarRequest(user.getUserId(), token.get().isGameLogin());
            getUserAvatar(request, callback);
        }
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            AvatarRequest request = new AvatarRequest(user.getUserId(), width, height, token.get().isGameLogin());
            getUserAvatar(request, callback);
        }
    }

    private void getUserAvatar(@NonNull AvatarRequest request, @NonNull MRGSAvatarCallback callback) {
        // Wraps the caller's callback so that both success and error are posted to the UI thread.
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap data) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(data));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }

        });
    }

    private void setToken(Token token) {
        // A null or invalid token clears both memory and storage instead of being saved, so a
        // rejected login token never persists.
        if (token != null && token.isValid()) {
            this.token = Optional.of(token);
            storage.save(token);
        } else {
            resetToken();
        }
    }

    private void resetToken() {
        this.token = Optional.empty();
        storage.clear();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        // A cached user is returned at once on the calling thread. The network branch calls back
        // on whatever thread UserRequest uses, without posting to the UI thread.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
        } else {
            UserRequest request = new UserRequest(token.get());
            request.execute(new UserRequest.UserRequestCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser data) {
                    // Caches the user first, then reports the user and current token to MRGSSocial
                    // before the caller hears back.
                    currentUser = Optional.of(data);
                    sendUserInfoToMRGS(data);
                    callback.onSuccess(data);
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(error);
                }
            });
        }
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // Preconditions rejects a null or empty id before any login check.
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            MRGSUser found = cachedUsers.get(userId);
            if (found != null) {
                MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
                callback.onSuccess(found);
            } else {
                UserRequest request = new UserRequest(token.get(), userId);
                request.execute(new UserRequest.UserRequestCallback() {
                    @Override
                    public void onSuccess(@NonNull MRGSUser data) {
                        // The cache key is the id of the returned user, not the requested id.
                        cachedUsers.put(data.getUserId(), data);
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        callback.onError(error);
                    }
                });
            }
        }
    }

    @Override
    public void getUsersWithId(
            @NonNull List<String> userIds,
            @NonNull MRGSSocial.FriendsCallback callback) {
        // For example, with a cache of {a, b} and a request for [a, c], containsAll fails, so all
        // friends are fetched and cached. If c is not a friend the result is just [a]; missing ids
        // are dropped rather than reported as errors.
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else if (userIds.isEmpty()) {
            // An empty id list is an error here, although containsAll on an empty list would
            // otherwise succeed.
            callback.onError(AuthErrors.apiError("User ids is empty"));
        } else if (cachedUsers.keySet().containsAll(userIds)) {
            callback.onSuccess(getCachedFriends(userIds));
        } else {
            getFriends(new MRGSSocial.FriendsCallback() {
                @Override
                public void onSuccess(@NonNull List<MRGSUser> data) {
                    addUsersToCache(data);
                    callback.onSuccess(getCachedFriends(userIds));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(error);
                }
            });
        }
    }

    private void addUsersToCache(List<MRGSUser> users) {
        for (MRGSUser user : users) {
            cachedUsers.put(user.getUserId(), user);
        }
    }

    /**
     * Keeps the order of userIds and skips any id not in the cache, so the result can be shorter
     * than the input.
     */
    private List<MRGSUser> getCachedFriends(List<String> userIds) {
        List<MRGSUser> out = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            MRGSUser user = cachedUsers.get(userId);
            if (user != null) {
                out.add(user);
            }
        }
        return out;
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        // Builds the bundle from the user and adds the token's fields only while a token is
        // present.
        Bundle bundle = AuthUtils.toBundle("facebook", user);
        if (token.isPresent()) {
            bundle.putAll(AuthUtils.toBundle(FacebookUtils.toMRGSToken(token.get())));
        }
        games.my.mrgs.MRGSSocial.setUserInfo(bundle);
    }

    @Override
    public void getFriends(@NonNull MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
                @Override
                public void onSuccess(@NonNull List<MRGSUser> data) {
                    // Reports the friend count to MRGSSocial before the result is posted to the UI
                    // thread.
                    games.my.mrgs.MRGSSocial.setFriends("facebook", data.size(), new Bundle());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(data));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            };
            // Without the user_friends scope, the friends request is preceded by a new browser
            // login that adds that permission.
            if (token.get().hasScope("user_friends")) {
                new FriendsRequest(token.get()).execute(handler);
            } else {
                // The permission stays in appSettings, so every later login also requests
                // user_friends.
                appSettings.addPermissions(Collections.singletonList("user_friends"));

                Activity activity = MRGService.getInstance().getCurrentActivity();
                if (activity == null) {
                    callback.onError(AuthErrors.apiError("No activity attached"));
                    // The return is needed because the rest of this branch would otherwise start a
                    // login without an activity.
                    return;
                }

                FacebookLogin loginCallback = new FacebookLogin() {
                    @Override
                    public void onSuccess(@NonNull Token data) {
                        // The new token replaces the current one through setToken; the friends
                        // request then uses the token it received directly.
                        setToken(data);
                        new FriendsRequest(data).execute(handler);
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                    }
                };
                if (Utility.isCustomTabSupported(activity)) {
                    LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(),
                            new ArrayList<>(appSettings.getPermissions()), loginCallback);
                } else {
                    // Unlike in login, this missing-browser error is not posted to the UI thread.
                    callback.onError(AuthErrors.browserNotFound());
                }
            }
        }
    }

    @Override
    public void sendGameRequest(
            @NonNull String message,
            @Nullable String title,
            boolean useNativeSuggestions,
            @NonNull MRGSSocial.GameRequestResultCallback callback) {
        // Passes an empty exclusion list to the full overload.
        sendGameRequest(message,
                title,
                useNativeSuggestions,
                Collections.emptyList(),
                callback);
    }

    @Override
    public void sendGameRequest(
            @NonNull String message,
            @Nullable String title,
            boolean useNativeSuggestions,
            @NonNull List<String> excludedIds,
            @NonNull MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        // No login check is made, because the dialog needs only the app's Facebook id and a
        // browser.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
        } else if (!Utility.isCustomTabSupported(activity)) {
            callback.onError(AuthErrors.browserNotFound());
        } else {
            GameRequestController.requestWithChromeTabs(activity,
                    appSettings.getFacebookId(),
                    message,
                    title,
                    useNativeSuggestions,
                    excludedIds,
                    new MRGSSocial.GameRequestResultCallback() {
                        @Override
                        public void onSuccess(@NonNull List<String> invitedFriends) {
                            // Reports the number of invited friends to MRGSSocial before the
                            // result is posted to the UI thread.
                            games.my.mrgs.MRGSSocial.onInvite("facebook", invitedFriends.size());
                            MRGSThreadUtil.runOnUiThread(() -> {
                                callback.onSuccess(invitedFriends);
                            });
                        }

                        @Override
                        public void onError(@NonNull MRGSError error) {
                            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                        }
                    });
        }
    }

    @Override
    public void getGameRequests(@NonNull MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            // The request is built from the current token, and both outcomes are posted to the UI
            // thread.
            GameRequests requests = new GameRequests(token.get());
            requests.execute(new MRGSSocial.GameRequestCallback() {
                @Override
                public void onSuccess(@NonNull MRGSList result) {
                    MRGSThreadUtil.runOnUiThread(() -> {
                        callback.onSuccess(result);
                    });
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> {
                        callback.onError(error);
                    });
                }
            });
        }
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId,
                                  @NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            // The request id is passed through unchecked; success and error are both posted to the
            // UI thread.
            DeleteGameRequest delete = new DeleteGameRequest(token.get(), requestId);
            delete.execute(new MRGSSocial.GameRequestDeleteCallback() {
                @Override
                public void onSuccess() {
                    MRGSThreadUtil.runOnUiThread(callback::onSuccess);
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> {
                        callback.onError(error);
                    });
                }

            });
        }
    }

    private void notifyExternalLogout() {
        // With no listener yet, the logout is remembered in pendingExternalLogout rather than
        // lost.
        if (externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());
        } else {
            pendingExternalLogout = true;
        }
    }

    private void refreshToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // There are three cases: no token gives a not-logged-in error, a token that is not almost
        // expired is returned at once, and otherwise a refresh is joined or started. For example,
        // caller A finds the queue empty, enqueues itself and starts a TokenRequest; caller B
        // arrives before it ends, finds the queue non-empty and only enqueues, and both later
        // receive the same result.
        MRGSAccessToken accessToken = token.isPresent()
                ? FacebookUtils.toMRGSToken(token.get())
                : null;
        if (accessToken == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            callback.accept(null, AuthErrors.notLoggedIn());
        } else if (!AuthUtils.isAlmostExpired(accessToken)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(accessToken, null);
        } else {
            // Only the first waiting caller starts a refresh; the others are notified with its result.
            boolean empty;
            synchronized (authInfoCallbacks) {
                empty = authInfoCallbacks.isEmpty();
                authInfoCallbacks.add(callback);
            }
            if (empty) {
                // The refresh reads the token again here; a logout between the check above and
                // this line would make token.get() fail.
                TokenRequest request = new TokenRequest(appSettings.getFacebookId(), token.get());
                request.execute(new FacebookLogin() {
                    @Override
                    public void onSuccess(@NonNull Token data) {
                        MRGSLog.vp("MRGSFacebook refresh toke success");
                        // The refreshed token is held in memory and saved to storage. The queued
                        // callbacks are not notified yet: updatePermissions finishes the chain and
                        // calls notifyRefreshToken.
                        FacebookMobile.this.token = Optional.of(data);
                        storage.save(data);
                        updatePermissions();
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        MRGSLog.d("MRGSFacebook refresh toke error: " + error);
                        // A lost connection keeps the session so it can be retried later; any
                        // other refresh error logs the user out and notifies the external logout
                        // listener.
                        if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                            logout();
                            notifyExternalLogout();
                        }
                        // Every queued caller gets the error, including those that joined while
                        // the request ran.
                        notifyRefreshToken(null, error);
                    }
                });
            }
        }
    }

    private void updatePermissions() {
        // The token can be gone if logout ran while the refresh request was in flight; the waiting
        // callers then get a not-logged-in error.
        if (!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
        } else {
            UpdatePermissions request = new UpdatePermissions(token.get());
            request.execute(new UpdatePermissions.PermissionsCallback() {
                @Override
                public void onSuccess(@NonNull List<String> data) {
                    MRGSLog.vp("MRGSFacebook update permissions success");
                    if (token.isPresent()) {
                        // Updates the granted permissions on the in-memory token object only;
                        // storage is not saved again here.
                        token.get().updateGrantedPermissions(data);
                    }
                    MRGSAccessToken accessToken = token.isPresent() ?
                            FacebookUtils.toMRGSToken(token.get()) : null;
                    // A null access token means the token disappeared during the request, so the
                    // callers get a generic error instead of a token.
                    MRGSError error = accessToken == null ?
                            AuthErrors.apiError("Unknown error") : null;
                    notifyRefreshToken(accessToken, error);
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSLog.d("MRGSFacebook update permissions error: " + error);
                    notifyRefreshToken(null, error);
                }
            });
        }
    }

    private void notifyRefreshToken(
            @Nullable MRGSAccessToken accessToken,
            @Nullable MRGSError error) {
        // The list is copied and cleared before the callbacks run, so a callback that calls
        // refreshToken again starts a new refresh. The callbacks run while the lock is held and on
        // the thread that finished the request.
        synchronized (authInfoCallbacks) {
            List<BiConsumer<MRGSAccessToken, MRGSError>> callbacks =
                    new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAccessToken, MRGSError> callback : callbacks) {
                callback.accept(accessToken, error);
            }
        }
    }

    /**
     * Receives the browser login result; on success it fetches the granted permissions before the
     * token is stored.
     */
    private class OnLoginCallbackProxy implements FacebookLogin {

        @NonNull
        private final FacebookMobile facebook;
        @NonNull
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(@NonNull FacebookMobile facebook,
                             @NonNull MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull Token data) {
            // The cached user is dropped on both outcomes, so a previous account is never returned
            // after a new login attempt.
            currentUser = Optional.empty();
            // Counts the login with MRGSSocial as soon as the browser login succeeds, before the
            // permission and user requests finish.
            games.my.mrgs.MRGSSocial.onLogin("facebook");
            UpdatePermissions request = new UpdatePermissions(data);
            request.execute(new MRGSLoginPermissions(facebook, data, callback));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            currentUser = Optional.empty();
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Completes login once the granted permissions are known: it stores the token and then loads
     * the user.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {
        @NonNull
        private final FacebookMobile facebook;
        @NonNull
        private final Token token;
        @NonNull
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(
                @NonNull FacebookMobile facebook,
                @NonNull Token token,
                @NonNull MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull List<String> data) {
            token.updateGrantedPermissions(data);
            // setToken discards an invalid token; getCurrentUser would then report not-logged-in,
            // so the login ends in that error.
            setToken(token);
            MRGSAccessToken mrgsToken = FacebookUtils.toMRGSToken(token);
            // Because currentUser was emptied by the proxy, this call always fetches the user from
            // the network with the new token.
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(mrgsToken, callback));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }

    }

    /**
     * Turns the fetched user into Credentials for the login callback, using the token captured
     * when the permissions arrived.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        @NonNull
        private final MRGSLoginCallback callback;
        @NonNull
        private final MRGSAccessToken accessToken;

        MRGSUserInfoCallbackInterceptor(
                @NonNull MRGSAccessToken token,
                @NonNull MRGSLoginCallback callback) {
            this.accessToken = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser data) {
            // The credentials combine the social id, the captured access token and the user's id
            // and data.
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(data.getUserId());
            credentials.setUser(data);
            // Reports the user and current token to MRGSSocial, then posts the credentials to the
            // login callback on the UI thread.
            sendUserInfoToMRGS(data);
            MRGSThreadUtil.runOnUiThread(() -> {
                callback.onSuccess(credentials);
            });
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            // A user lookup failure fails the whole login, even though the token has already been
            // stored.
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }
}
