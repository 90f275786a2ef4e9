/*
 * Serves MRGSFacebook from whatever access token the Facebook SDK currently holds. Every call
 * reads AccessToken.getCurrentAccessToken again, converts it to the module's Token, and answers
 * not-logged-in when it is missing or expired. login only adopts that token as the session, loads
 * the profile, and reports it to MRGSSocial; logout clears the SDK token. A receiver on the SDK's
 * token-change broadcast follows sessionToken, so a token cleared elsewhere is reported as an
 * external logout, held for the first listener when none is set. Profiles are cached by user id
 * under the map's own lock, and most results are posted to the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenManager;
import com.facebook.FacebookSdk;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Facebook for games running on the Facebook cloud-gaming platform. The player is signed in by the
 * cloud runtime, which hands its access token to the Facebook SDK; this implementation reads that
 * current token (so the app must have initialized the Facebook SDK) and never shows a login page.
 * Graph calls go through the module's own Graph requests with that token.
 */
public final class FacebookCould extends MRGSFacebook {

    /**
     * The social id passed to MRGSSocial, to Credentials, and to external-logout listeners.
     */
    private static final String SOCIAL_ID = "facebook";

    /**
     * Users loaded by id or as friends, keyed by user id. Every access locks on the map itself,
     * because request callbacks fill it from other threads. It is emptied on logout and external
     * logout.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    /**
     * Empty until login or getCurrentUser loads the profile. It is reset on login, logout and
     * external logout. It is volatile, so a value set on a request thread is seen by later calls
     * on any thread.
     */
    @NonNull
    private volatile Optional<MRGSUser> currentUser = Optional.empty();
    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Set by an external logout that happened while no listener was set, and cleared once
     * delivered.
     */
    private boolean pendingExternalLogout;
    /**
     * Access token of the session this module treats as signed in; a change of the SDK's current
     * token away from it that this module did not make is an external logout.
     */
    @Nullable
    private volatile String sessionToken;
    /**
     * Prevents a second registration. Registration is retried from login and
     * setOnExternalLogoutListener, because it needs the SDK to be initialized first.
     */
    private boolean tokenReceiverRegistered;

    /**
     * The old and the new token arrive as extras, and either may be null.
     */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AccessToken oldToken = intent.getParcelableExtra(AccessTokenManager.EXTRA_OLD_ACCESS_TOKEN);
            final AccessToken newToken = intent.getParcelableExtra(AccessTokenManager.EXTRA_NEW_ACCESS_TOKEN);
            onCurrentTokenChanged(oldToken, newToken);
        }
    };

    public FacebookCould() {
        final Optional<Token> token = currentToken();
        if (token.isPresent() && token.get().isValid()) {
            // A valid token present at construction already counts as the session. Clearing it
            // later is then an external logout, even if login was never called.
            sessionToken = token.get().getAccessToken();
        }
        // Does nothing while the Facebook SDK is not initialized. Later calls retry it.
        registerTokenReceiver();
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // No extra scopes are requested; the login only checks the current token.
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        loginWithCurrentToken(scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // The activity is not used, because no login page is ever shown. This follows the same
        // path as the login without an activity.
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        loginWithCurrentToken(scopes, callback);
    }

    /**
     * The cloud runtime already signed the player in; login adopts its token and completes once
     * the profile is loaded. Without a valid current token the player is not signed in.
     */
    private void loginWithCurrentToken(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        // Retried here, so token changes are watched from the first login even if the SDK was
        // initialized after construction.
        registerTokenReceiver();
        final Optional<Token> token = currentToken();
        // On a missing or expired token, the error goes to the UI thread. The session, the cached
        // user and MRGSSocial are left as they were.
        if (!token.isPresent() || !token.get().isValid()) {
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(AuthErrors.notLoggedIn()));
            return;
        }
        final Token current = token.get();
        // The cloud session cannot be asked for more permissions. Missing scopes are only logged,
        // and login goes on with what the token carries.
        for (String scope : scopes) {
            if (!current.hasScope(scope)) {
                MRGSLog.vp("MRGSFacebook cloud session lacks requested permission: " + scope);
            }
        }

        // The old profile is cleared before the load, so getCurrentUser cannot answer with the
        // previous player. sessionToken is set before the request, so an SDK refresh during the
        // load moves the session along.
        currentUser = Optional.empty();
        sessionToken = current.getAccessToken();
        // MRGSSocial is told of the login before the profile arrives, so this report stands even
        // if the profile request then fails.
        games.my.mrgs.MRGSSocial.onLogin(SOCIAL_ID);
        // Converted from the token checked above, so the credentials carry that token even if the
        // SDK's current token changes meanwhile.
        final MRGSAccessToken accessToken = FacebookUtils.toMRGSToken(current);
        new UserRequest(current).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                // Stored before the callback, so getCurrentUser can answer from it without another
                // request.
                currentUser = Optional.of(user);
                sendUserInfoToMRGS(user, current);
                final Credentials credentials = new Credentials(SOCIAL_ID);
                credentials.setAccessToken(accessToken);
                credentials.setUserId(user.getUserId());
                credentials.setUser(user);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * Ends the session in the SDK too, so the cloud token is no longer current.
     */
    @Override
    public void logout() {
        MRGSLog.function();
        // The session is cleared before the SDK token. The change broadcast that follows then
        // finds sessionToken null and is not taken as an external logout.
        sessionToken = null;
        currentUser = Optional.empty();
        synchronized (cachedUsers) {
            cachedUsers.clear();
        }
        // When the SDK is not initialized, there is no current token to clear, so the SDK call is
        // skipped.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // Reads the SDK token, not sessionToken. A valid token from the cloud runtime counts as
        // logged in even before login is called.
        final Optional<Token> token = currentToken();
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // Retried here, so the listener can hear of logouts even when the SDK was initialized
        // after construction.
        registerTokenReceiver();
        externalLogoutListener = listener;
        // A logout seen before any listener was set is delivered once to the first listener.
        if (pendingExternalLogout && listener != null) {
            // Cleared before the call, so the pending logout reaches only this listener. Passing
            // null removes the listener and keeps the logout pending.
            pendingExternalLogout = false;
            listener.onUserLogout(getSocialId());
        }
    }

    /**
     * The SDK's current token as is, without a validity check; null when there is none.
     */
    @Nullable
    public MRGSAccessToken getAccessToken() {
        final Optional<Token> token = currentToken();
        // Unlike the callback form below, an expired token is still returned here.
        return token.isPresent() ? FacebookUtils.toMRGSToken(token.get()) : null;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        final Optional<Token> token = currentToken();
        if (token.isPresent() && token.get().isValid()) {
            // The callback runs at once on the caller's thread. Exactly one of its two arguments
            // is non-null.
            callback.accept(FacebookUtils.toMRGSToken(token.get()), null);
        } else {
            callback.accept(null, AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            // Answered on the caller's thread; nothing is posted to the UI thread.
            callback.onError(AuthErrors.notLoggedIn());
        } else if (currentUser.isPresent()) {
            // The cached profile is returned without a request until login, logout or an external
            // logout clears it.
            callback.onSuccess(currentUser.get());
        } else {
            final Token current = token.get();
            // The loaded profile is cached and handed on without switching to the UI thread.
            new UserRequest(current).execute(new UserRequest.UserRequestCallback() {
                @Override
                public void onSuccess(@NonNull MRGSUser user) {
                    currentUser = Optional.of(user);
                    sendUserInfoToMRGS(user, current);
                    callback.onSuccess(user);
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(error);
                }
            });
        }
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            // isGameLogin is passed as isGameDomain to build the picture URL.
            loadAvatar(new AvatarRequest(user.getUserId(), token.get().isGameLogin()), callback);
        }
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            loadAvatar(new AvatarRequest(user.getUserId(), width, height, token.get().isGameLogin()), callback);
        }
    }

    private void loadAvatar(@NonNull AvatarRequest request, @NonNull MRGSAvatarCallback callback) {
        // AvatarRequest calls back on its background thread, so both outcomes are posted to the UI
        // thread here.
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap bitmap) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * The cloud session cannot ask for more permissions, so without user_friends the call fails.
     */
    @Override
    public void getFriends(@NonNull MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else if (!token.get().hasScope(Token.FRIENDS_SCOPE)) {
            callback.onError(AuthErrors.apiError("Permission " + Token.FRIENDS_SCOPE + " is not granted"));
        } else {
            new FriendsRequest(token.get()).execute(new FriendsRequest.FriendsRequestCallback() {
                @Override
                public void onSuccess(@NonNull List<MRGSUser> users) {
                    // The friend count goes to MRGSSocial with an empty bundle before the list is
                    // posted to the caller.
                    games.my.mrgs.MRGSSocial.setFriends(SOCIAL_ID, users.size(), new Bundle());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(users));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            });
        }
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        final MRGSUser cached;
        synchronized (cachedUsers) {
            cached = cachedUsers.get(userId);
        }
        // A cached user is returned at once on the caller's thread. Only logout and external
        // logout empty the cache.
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }
        new UserRequest(token.get(), userId).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                synchronized (cachedUsers) {
                    // Stored under the id that the answer carries.
                    cachedUsers.put(user.getUserId(), user);
                }
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Answers from the users known so far, loading the friends first when any id is not known;
     * ids that are still not known are left out.
     */
    @Override
    public void getUsersWithId(@NonNull List<String> userIds, @NonNull MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "FriendsCallback cannot be null.");
        final boolean known;
        synchronized (cachedUsers) {
            // containsAll is true for an empty list too, but that case is rejected below before
            // this flag is used.
            known = cachedUsers.keySet().containsAll(userIds);
        }
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else if (userIds.isEmpty()) {
            // An empty list is an API error, not an empty success.
            callback.onError(AuthErrors.apiError("User ids is empty"));
        } else if (known) {
            // Example: with A and B cached, ids [B, A] answer [B, A] without a request.
            callback.onSuccess(getCachedUsers(userIds));
        } else {
            // A single friends load fills the cache. A missing friends permission or a lost
            // session arrives as the error. Example: friends A and B and ids [A, X] answer [A].
            getFriends(new MRGSSocial.FriendsCallback() {
                @Override
                public void onSuccess(@NonNull List<MRGSUser> users) {
                    synchronized (cachedUsers) {
                        for (MRGSUser user : users) {
                            cachedUsers.put(user.getUserId(), user);
                        }
                    }
                    // getFriends posts its results to the UI thread, so this answer is on the UI
                    // thread too.
                    callback.onSuccess(getCachedUsers(userIds));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(error);
                }
            });
        }
    }

    @NonNull
    private List<MRGSUser> getCachedUsers(@NonNull List<String> userIds) {
        // Keeps the order of userIds, including repeats: [A, A] gives [A, A]. Ids not in the cache
        // are skipped.
        final List<MRGSUser> out = new ArrayList<>(userIds.size());
        synchronized (cachedUsers) {
            for (String userId : userIds) {
                final MRGSUser user = cachedUsers.get(userId);
                if (user != null) {
                    out.add(user);
                }
            }
        }
        return out;
    }

    @Override
    public void sendGameRequest(@NonNull String message,
                                @Nullable String title,
                                boolean useNativeSuggestions,
                                @NonNull MRGSSocial.GameRequestResultCallback callback) {
        // No users are excluded from the dialog.
        sendGameRequest(message, title, useNativeSuggestions, Collections.emptyList(), callback);
    }

    /**
     * Shows the app-request web dialog for the app of the current token.
     */
    @Override
    public void sendGameRequest(@NonNull String message,
                                @Nullable String title,
                                boolean useNativeSuggestions,
                                @NonNull List<String> excludedIds,
                                @NonNull MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        // The SDK's AccessToken is used directly, because the dialog needs its application id.
        final AccessToken sdkToken = currentSdkToken();
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (sdkToken == null || sdkToken.isExpired()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else if (activity == null) {
            // The dialog opens from the current activity, so with none attached the call fails at
            // once.
            callback.onError(AuthErrors.apiError("No activity attached"));
        } else if (!Utility.isCustomTabSupported(activity)) {
            // Custom Tabs support is checked before anything opens, so a device without such a
            // browser gets BROWSER_NOT_FOUND.
            callback.onError(AuthErrors.browserNotFound());
        } else {
            GameRequestController.requestWithChromeTabs(activity,
                    sdkToken.getApplicationId(),
                    message,
                    title,
                    useNativeSuggestions,
                    excludedIds,
                    new MRGSSocial.GameRequestResultCallback() {
                        @Override
                        public void onSuccess(@NonNull List<String> invitedFriends) {
                            // The number of invited users is reported to MRGSSocial before the ids
                            // go to the caller.
                            games.my.mrgs.MRGSSocial.onInvite(SOCIAL_ID, invitedFriends.size());
                            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(invitedFriends));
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
        MRGSLog.function();
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            // Both outcomes are posted to the UI thread, whatever thread GameRequests calls back
            // on.
            new GameRequests(token.get()).execute(new MRGSSocial.GameRequestCallback() {
                @Override
                public void onSuccess(@NonNull MRGSList requests) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(requests));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            });
        }
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId, @NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        final Optional<Token> token = validToken();
        if (!token.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            // Outcomes of DeleteGameRequest pass through unchanged and are posted to the UI
            // thread. This includes an answer without success true, which arrives as an API error.
            new DeleteGameRequest(token.get(), requestId).execute(new MRGSSocial.GameRequestDeleteCallback() {
                @Override
                public void onSuccess() {
                    MRGSThreadUtil.runOnUiThread(callback::onSuccess);
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
                }
            });
        }
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user, @NonNull Token token) {
        final Bundle bundle = AuthUtils.toBundle(SOCIAL_ID, user);
        // User and token fields go into one bundle. putAll lets token keys replace any user keys
        // with the same name.
        bundle.putAll(AuthUtils.toBundle(FacebookUtils.toMRGSToken(token)));
        games.my.mrgs.MRGSSocial.setUserInfo(bundle);
    }

    /**
     * A cleared current token that this module still held as its session is an external logout;
     * a replaced one (a refresh by the SDK) moves the session to the new token.
     */
    private void onCurrentTokenChanged(@Nullable AccessToken oldToken, @Nullable AccessToken newToken) {
        // Read once, so every check below uses the same value even if login or logout changes the
        // field meanwhile.
        final String session = sessionToken;
        // Ignores changes that do not start from the session token: no session, a token set where
        // there was none, or a change of some other token. For example, after logout sessionToken
        // is null, so the SDK's clear is ignored.
        if (session == null || oldToken == null || !session.equals(oldToken.getToken())) {
            return;
        }
        if (newToken != null) {
            // A replaced token moves the session along, so a later clear of the new token is still
            // detected.
            sessionToken = newToken.getToken();
            return;
        }
        MRGSLog.d("MRGSFacebook cloud session ended outside the app");
        // Cleared first, so a second clear of the same token no longer matches and is not reported
        // twice.
        sessionToken = null;
        currentUser = Optional.empty();
        synchronized (cachedUsers) {
            cachedUsers.clear();
        }
        if (externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());
        } else {
            // Held until setOnExternalLogoutListener gets a listener that is not null.
            pendingExternalLogout = true;
        }
    }

    /**
     * Synchronized, so concurrent callers register the receiver at most once. Before the SDK is
     * initialized it returns without registering, and a later call retries.
     */
    private synchronized void registerTokenReceiver() {
        if (tokenReceiverRegistered || !FacebookSdk.isInitialized()) {
            return;
        }
        // Registered with the SDK's application context, so the registration is not tied to any
        // activity.
        LocalBroadcastManager.getInstance(FacebookSdk.getApplicationContext())
                .registerReceiver(tokenReceiver, new IntentFilter(AccessTokenManager.ACTION_CURRENT_ACCESS_TOKEN_CHANGED));
        tokenReceiverRegistered = true;
    }

    @NonNull
    private Optional<Token> validToken() {
        final Optional<Token> token = currentToken();
        // Returns the token only when present and valid, so callers test one Optional instead of
        // two conditions.
        return token.isPresent() && token.get().isValid() ? token : Optional.empty();
    }

    /**
     * The SDK's current token converted to the module's token (expiry in Unix seconds); empty while
     * the Facebook SDK is not initialized or holds no token.
     */
    @NonNull
    private static Optional<Token> currentToken() {
        final AccessToken sdkToken = currentSdkToken();
        if (sdkToken == null) {
            return Optional.empty();
        }
        // Milliseconds become Unix seconds by integer division; for example, 2,500 ms gives 2 s.
        final long expireDate = sdkToken.getExpires().getTime() / 1000L;
        // The SDK's permissions are copied into a new list that becomes the Token's granted scope.
        return Optional.of(new Token(sdkToken.getToken(), expireDate, new ArrayList<>(sdkToken.getPermissions())));
    }

    @Nullable
    private static AccessToken currentSdkToken() {
        // The SDK is not queried before it is initialized. Callers then see no token and answer
        // not-logged-in.
        if (!FacebookSdk.isInitialized()) {
            return null;
        }
        return AccessToken.getCurrentAccessToken();
    }
}
