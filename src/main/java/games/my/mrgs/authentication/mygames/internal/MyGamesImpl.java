/*
 * Runs My.Games sign-in and keeps the resulting session. The constructor restores a saved token
 * and user from storage and refreshes the token if one exists. Login opens a WebView or Custom
 * Tabs page, and on success the proxies store the token, fetch the profile, store it and report
 * credentials on the UI thread. refreshToken skips the network while the token is fresh and lets
 * concurrent callers share one RefreshTokenRequest through authInfoCallbacks. A failed refresh,
 * other than a lost connection, clears the session and signals an external logout, which is
 * replayed later if no listener is set yet.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MyGamesImpl extends MRGSMyGames {

    /**
     * Substituted into DEFAULT_HOST when the settings give no custom host.
     */
    private static final String DEFAULT_DOMAIN = "my.games";
    /**
     * Format template whose single %s takes the domain, prefixed with "dev-" in the dev
     * environment.
     */
    private static final String DEFAULT_HOST = "https://account.%s/oauth2/";

    private final String appId;
    private final MRGSMyGamesAuthParams settings;
    private final UserStorage userStorage;
    private final AccessTokenStorage authStorage;
    /**
     * Current user, loaded from userStorage at construction and emptied by logout or a failed
     * refresh.
     */
    @Nullable
    private Optional<MRGSUser> userOptional;
    /**
     * Current session token, where null means logged out. It is written only through setToken and
     * resetToken, which also update authStorage.
     */
    @Nullable
    private MRGSAccessToken accessToken;

    private boolean isLocalizationEnabled = false;
    private boolean shouldHideBrandOccurrences = false;
    /**
     * Stored and returned by shouldIgnoreCachedSession; nothing else in this class reads it.
     */
    private boolean ignoreCachedSession = false;
    @Nullable
    private String showAuthButton = null;
    @NonNull
    private List<String> signupExclude = Collections.emptyList();
    /**
     * Callbacks waiting on the refresh in flight; a non-empty list means a RefreshTokenRequest is
     * running. The list is guarded by its own monitor.
     */
    private final List<BiConsumer<MRGSAccessToken, MRGSError>> authInfoCallbacks = new ArrayList<>();
    /**
     * Set when a logout happened with no listener registered, so the next
     * setOnExternalLogoutListener can replay it.
     */
    private boolean pendingExternalLogout;
    @Nullable
    private OnExternalLogoutListener externalLogoutListener;

    public MyGamesImpl(@NonNull String appId, @NonNull String mrgsSessionStorage, @NonNull MRGSMyGamesAuthParams settings) {
        this.appId = appId;
        this.settings = settings;
        userStorage = UserStorage.createMyGamesStorage(mrgsSessionStorage);
        authStorage = AccessTokenStorage.createMyGamesStorage(mrgsSessionStorage);
        // Both values are restored from the same session storage name, so a login from an earlier
        // run survives a restart.
        userOptional = userStorage.load();
        accessToken = authStorage.readToken(getSocialId());
        if (isLoggedIn()) {
            // Starts a refresh at once with a no-op consumer. A fresh token just returns, a stale
            // one is renewed, and a failure other than a lost connection clears the session.
            refreshToken(Consumers.<MRGSAccessToken, MRGSError>emptyBiConsumer());
        }
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).myGamesInitialized();
    }

    @SuppressWarnings("unused")
    public void setLocalisationEnabled(boolean enabled) {
        MRGSLog.function();
        this.isLocalizationEnabled = enabled;
    }

    @NonNull
    public String getHost() {
        // Dev environment example: with no custom host the result is DEFAULT_HOST filled with
        // "dev-" + DEFAULT_DOMAIN, and a custom host "acct" fills it with "dev-acct".
        final String infix = settings.isDevEnvironment() ? "dev-" : "";
        if (!MRGSStringUtils.isEmpty(settings.getHost())) {
            final String customHost = settings.getHost();
            // A host that already carries a scheme is used verbatim, so both the dev infix and the
            // template are skipped.
            if (customHost.startsWith("http://") || customHost.startsWith("https://")) {
                return  customHost;
            } else {
                return String.format(DEFAULT_HOST, infix + customHost);
            }
        } else {
            return String.format(DEFAULT_HOST, infix + DEFAULT_DOMAIN);
        }
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return SOCIAL_ID;
    }

    @Override
    public void login(final MRGSLoginCallback callback) {
        MRGSLog.d("MyGames start login from deprecated method.");
        // Uses whatever activity MRGService reports as current; if that is null, the overload
        // below reports "No activity attached." to the callback.
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    private void sendLogToServer(String message) {

        MRGSLog.d(message);
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.insert(0, message + "\n");

        // Builds a request with a GET part naming the action and a POST part holding the
        // description and reason, then queues it on MRGSTransferManager instead of sending it
        // inline.
        MRGSMap params = new MRGSMap();

        MRGSMap getMap = new MRGSMap();
        getMap.put("action", "HandleException");
        params.put("GET", getMap);

        MRGSMap postMap = new MRGSMap();
        postMap.put("Description", errorMessage.toString());
        postMap.put("Reason", "Authentication MyGames Log");
        params.put("POST", postMap);

        errorMessage.setLength(0);

        MRGSTransferManager.addToSendingBuffer(params);
    }

    @Override
    public void login(@NonNull List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        // The permissions are not used; the call goes through the current-activity overload.
        login(callback);
    }

    @Override
    public void login(@Nullable final Activity activity, final MRGSLoginCallback callback) {
        MRGSLog.function();
        // A null callback fails here, before the activity is checked.
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        if (activity == null) {
            // Called directly on the caller's thread, unlike proxy errors, which are posted to the
            // UI thread.
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }

        String clientId = settings.getClientId();
        boolean testEnabled = settings.isDevEnvironment();
        // The proxy, not the callback, goes to the login page, so a success stores the token and
        // fetches the user before the caller hears of it.
        MRGSLoginCallback proxy = new OnLoginCallbackProxy(callback);

        try
        {
            // The WebView path is used when branding must be hidden, since only it takes that
            // flag, or when the device lacks Custom Tabs support.
            if (shouldHideBrandOccurrences || !Utility.isCustomTabSupported(activity)) {
                MyGamesLoginController.loginInWebView(
                        activity,
                        appId,
                        clientId,
                        getLocale(),
                        shouldHideBrandOccurrences,
                        testEnabled,
                        showAuthButton,
                        signupExclude,
                        proxy
                );
            } else {
                MyGamesLoginController.loginInChromeTabs(
                        activity,
                        appId,
                        clientId,
                        getLocale(),
                        testEnabled,
                        showAuthButton,
                        signupExclude,
                        proxy
                );
            }
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException from the login controller is treated as a destroyed
            // activity; the error goes to the original callback, not the proxy.
            String message = "Activity : " +  activity.getClass() + " has been destroyed";
            MRGSLog.vp(message);
            sendLogToServer(message + " " + e.getMessage());

            callback.onError(AuthErrors.apiError(message));
        }
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, callback);
    }

    @Nullable
    private String getLocale() {
        // Localization is off by default, so the page gets a null locale unless
        // setLocalisationEnabled(true) was called.
        if (!isLocalizationEnabled) {
            return null;
        }

        String locale = MRGSDevice.getInstance().getLanguage();
        if (MRGSStringUtils.isEmpty(locale)) {
            return null;
        }
        if (locale.equals("en")) {
            return "en_US";
        }
        // Builds language_COUNTRY by upper-casing the language, so "de" gives "de_DE"; "en" is
        // special-cased above to "en_US".
        return locale + "_" + locale.toUpperCase();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Clears memory and storage for both the token and the user; the external logout listener
        // is not called on this path.
        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // A token object whose access-token string is empty also counts as logged out.
        return accessToken != null && !MRGSStringUtils.isEmpty(accessToken.getAccessToken());
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        // Replays, once and on the caller's thread, a logout recorded while no listener was set.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        // Returns the cached token with no refresh or expiry check; the overload below goes
        // through refreshToken.
        return accessToken;
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        refreshToken(consumer);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        MRGSLog.function();
        // Both a token and a stored user are required. Right after login the token is set before
        // the user fetch finishes, so this can briefly report not logged in.
        if (!isLoggedIn() || !userOptional.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
        } else {
            callback.onSuccess(userOptional.get());
        }
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Width and height are ignored, and every call ends in a not-supported error.
        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void setHideBrandOccurrences(boolean flag) {
        MRGSLog.function();
        shouldHideBrandOccurrences = flag;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }

    @Override
    public void setPrimaryNetwork(@Nullable String network) {
        MRGSLog.function();
        this.showAuthButton = network;
    }

    @Override
    public void setExcludedNetworks(@NonNull List<String> networks) {
        MRGSLog.function();
        // A null list becomes an empty one, so the login page always receives a list.
        this.signupExclude = networks != null ? networks : Collections.<String>emptyList();
    }

    @Override
    public void setIgnoreCachedSession(boolean ignoreCachedSession) {
        MRGSLog.function();
        this.ignoreCachedSession = ignoreCachedSession;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        return ignoreCachedSession;
    }

    private void setToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
        // Memory and storage are updated together, so a restart restores the same token.
        authStorage.save(accessToken);
    }

    private void resetToken() {
        accessToken = null;
        authStorage.clear();
    }

    private void setUser(MRGSUser mrgsUser) {
        userOptional = Optional.of(mrgsUser);
        userStorage.save(mrgsUser);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    private void sendUserInfoToMRGS(MRGSUser mrgsUser) {
        Bundle userInfo = AuthUtils.toBundle(SOCIAL_ID, mrgsUser);
        // The bundle holds the social id and user fields plus the token from the field, which
        // OnLoginCallbackProxy set before the fetch.
        userInfo.putAll(AuthUtils.toBundle(accessToken));
        MRGSSocial.setUserInfo(userInfo);
    }

    private void fetchUser(final String accessToken, final UserCallback callback) {
        // Only the host name of getHost() is passed on; the scheme and path are dropped.
        final String host = Uri.parse(getHost()).getHost();
        final boolean isDev = settings.isDevEnvironment();
        final UserRequest request = new UserRequest(appId, accessToken, host, isDev);
        request.getUser(callback);
    }

    private void refreshToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        if (accessToken == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        } else if (!AuthUtils.isAlmostExpired(accessToken)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(accessToken, null);
            return;
        }

        // Only the first waiting caller starts a request; the rest are notified with its result.
        boolean isWaitingRefresh;
        synchronized (authInfoCallbacks) {
            isWaitingRefresh = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }
        if (isWaitingRefresh) {
            return;
        }

        // The refresh request is authenticated with the stored token secret, not with the access
        // token.
        String tokenSecret = accessToken.getTokenSecret();
        String host = Uri.parse(getHost()).getHost();
        boolean isDev = settings.isDevEnvironment();


        RefreshTokenRequest request = new RefreshTokenRequest(appId, tokenSecret, host, isDev);
        request.getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                MRGSAccessToken accessToken = credentials.getAccessToken();
                // Stored before notification, so waiting callers and later isLoggedIn checks see
                // the new token.
                setToken(credentials.getAccessToken());
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
                // A null token still replaces the in-memory one, but authStorage.save(null) only
                // logs an error and leaves the stored file as it was; "Unknown error" is reported.
                MRGSError error = accessToken == null ? AuthErrors.apiError("Unknown error") : null;
                notifyRefreshToken(accessToken, error);
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error);
                // A lost connection keeps the session so a later refresh can retry. Any other
                // error logs the user out locally and signals it.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
                notifyRefreshToken(null, error);
            }
        });
    }

    private void notifyAboutLogout() {
        // Delivered on the UI thread; without a listener, the logout is remembered for
        // setOnExternalLogoutListener.
        if (externalLogoutListener != null) {
            MRGSThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    externalLogoutListener.onUserLogout(getSocialId());
                }
            });
        } else {
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(final MRGSAccessToken token, MRGSError error) {
        synchronized (authInfoCallbacks) {
            // Copying and clearing under the lock lets the next refreshToken call start a fresh
            // request. Each waiting callback then gets the same token and error on the UI thread.
            List<BiConsumer<MRGSAccessToken, MRGSError>> copy =
                    new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (final BiConsumer<MRGSAccessToken, MRGSError> entry : copy) {
                MRGSThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        entry.accept(token, error);
                    }
                });
            }
        }
    }

    /**
     * Wraps the caller's callback for login page results, adding token storage and a user fetch
     * before success is reported.
     */
    private class OnLoginCallbackProxy implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin(SOCIAL_ID);

            UserCallback callbackProxy = new OnUserCallbackProxy(credentials.getAccessToken(), callback);
            // Saved before fetchUser, so sendUserInfoToMRGS can read it from the field.
            setToken(credentials.getAccessToken());
            fetchUser(credentials.getAccessToken().getAccessToken(), callbackProxy);
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error);
            MRGSThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Finishes login once the profile arrives, combining the token and user into Credentials for
     * the caller.
     */
    private class OnUserCallbackProxy implements UserCallback {
        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        OnUserCallbackProxy(MRGSAccessToken accessToken, MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            final Credentials credentials = new Credentials(getSocialId());
            credentials.setAccessToken(accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            // Runs on the fetch's thread, before the UI-thread part below.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setUser runs on the UI thread just before the callback, so getCurrentUser
                    // inside onSuccess already returns this user.
                    setUser(credentials.getUser());
                    callback.onSuccess(credentials);
                }
            });
        }

        @Override
        public void onError(@NonNull final MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error);
            MRGSThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The token stored at login stays in place when the user fetch fails; only the
                    // error is forwarded.
                    callback.onError(error);
                }
            });
        }
    }
}
