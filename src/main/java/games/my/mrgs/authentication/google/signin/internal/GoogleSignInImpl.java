/*
 * Connects an app to Google sign-in, and optionally Play Games, through the MRGS authentication
 * interface. It builds a GoogleSignInClient lazily from the params and the requested scopes, and
 * caches it. Login tries silent sign-in first. If that fails, it launches the interactive sign-in
 * intent through ResultReceiverActivity. Every account that succeeds passes through
 * setSignInAccount, which stores it and derives the access token; OnLoginCallbackProxy then
 * fetches the current user, and MRGSUserInfoCallbackInterceptor hands Credentials to the caller on
 * the UI thread. Changing scopes resets the cached client and account so the next login rebuilds
 * them, and achievements, leaderboards and avatars are served from the stored state.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.OnResultCallback;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class GoogleSignInImpl extends MRGSGoogleSignIn {

    /**
     * Read on each client build and each token derivation: the login type picks ID token or server
     * auth code, the sign-in options pick plain or games sign-in, and the client id goes to
     * Google.
     */
    private final MRGSGoogleSignInParams settings;

    /**
     * Empty until getSignInClient builds a client, which needs an activity; emptied again by
     * resetClient and by a completed sign-out, which forces a rebuild on the next login.
     */
    private Optional<GoogleSignInClient> client = Optional.empty();
    /**
     * Filled by setSignInAccount; getCurrentUser calls get() on it only after isLoggedIn has
     * refreshed it.
     */
    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    /**
     * Null until an account is stored; set to null again after sign-out completes.
     */
    private MRGSAccessToken accessToken;
    private List<String> scopes = Collections.emptyList();
    /**
     * Held weakly so a finished activity can be collected; getLastUsedActivity refills it from
     * MRGService when it is cleared.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private Optional<Player> playerAccount = Optional.empty();
    // The last page loaded per leaderboard, kept for getMoreScores across getLeaderBoards calls.
    private final HashMap<String, LeaderboardScoreBuffer> scorePages = new HashMap<>();

    /**
     * Reports the diagnostic as initialized each time an instance is constructed.
     */
    public GoogleSignInImpl(MRGSGoogleSignInParams settings) {
        this.settings = settings;
        MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class).initialized();
    }

    /**
     * True for plain sign-in, which selects DEFAULT_SIGN_IN options and skips the Play Games
     * player lookup in getCurrentUser.
     */
    private boolean isOnlySignIn() {
        return this.settings.getSignInOptions() == MRGSGoogleSignInParams.SignInOptions.SIGN_IN;
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "google_sign_in";
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // Activity-less login resolves the cached or current activity and fails at once when there
        // is none.
        final Activity activity = getLastUsedActivity();
        if (activity != null) {
            login(activity, callback);
        } else {
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - current activity is null."));
        }
    }

    @Override
    public void login(final List<String> scopes, final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Lists are compared by content: moving from ["a"] to ["a","b"] resets the client so
        // getSignInClient builds options that request both scopes, while passing an equal list
        // reuses the cached client and account.
        if (!this.scopes.equals(scopes)) {
            this.resetClient();
            this.scopes = scopes;
        }
        this.login(callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        // Either returns the cached client or builds one; it stays empty when no activity is
        // available.
        this.client = this.getSignInClient();

        // Both the silent and the interactive path end in this proxy, so both finish with the same
        // current-user lookup.
        final OnLoginCallbackProxy proxy = new OnLoginCallbackProxy(this, callback);

        if (this.client.isPresent()) {
            // The listener is bound to the activity, so Play services detaches it when that
            // activity stops.
            this.client.get().silentSignIn()
                .addOnCompleteListener(
                    activity, 
                        task -> {
                            try {
                                // getResult throws when the task failed, so a failure and a null
                                // account both fall back to the interactive sign-in intent.
                                final GoogleSignInAccount account = task.getResult();
                                if (account != null) {
                                    this.setSignInAccount(account);
                                    MRGSSocial.onLogin("google_games");
                                    proxy.onSuccess(account);
                                } else {
                                    this.internalLogin(proxy);
                                }
                            } catch (final Exception e) {
                                MRGSLog.error("signInResult:failed " + e.getMessage());
                                this.internalLogin(proxy);
                            }
                        }
                );
        } else {
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - no client."));
        }
    }

    @Override
    public void login(Activity activity, final List<String> scopes,
            final MRGSLoginCallback callback) {
        MRGSLog.function();
        // Same scope-change rule as the activity-less overload, before delegating to the
        // activity-based login.
        if (!this.scopes.equals(scopes)) {
            this.resetClient();
            this.scopes = scopes;
        }
        this.login(activity, callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Signs out only when isLoggedIn finds an activity and a last signed-in account; otherwise
        // nothing happens.
        if (this.isLoggedIn()) {
            final Activity activity = this.getLastUsedActivity();
            // The client and the token are cleared only once Google reports that sign-out is
            // complete.
            this.getSignInClient().ifPresent(client -> client.signOut()
                .addOnCompleteListener(activity,
                    task -> {
                        this.client = Optional.empty();
                        this.accessToken = null;
                    }
                )
            );
        }
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        final Activity activity = this.getLastUsedActivity();

        if (activity == null) {
            MRGSLog.vp("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false; // Can't be logged without activity
        }

        // Play services keeps the last signed-in account, so this check survives process restarts
        // without a new login.
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return false;
        }

        // This check has a side effect: every positive result re-stores the account and re-derives
        // the access token.
        this.setSignInAccount(account);

        return true;
    }

    @Override
    public void setOnExternalLogoutListener(final MRGSAuthentication.OnExternalLogoutListener logoutListener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        MRGSAccessToken accessToken;

        // Fast path: a token cached from an earlier login or check.
        if ((accessToken = this.accessToken) != null) {
            consumer.accept(accessToken, null);
            return;
        }

        // Otherwise isLoggedIn may restore the account and token from Play services. A logged-in
        // user whose token field was empty still gets a token whose value is the empty string.
        if (this.isLoggedIn() && (accessToken = this.accessToken) != null) {
                consumer.accept(accessToken, null);
                return;
        }

        consumer.accept(null, AuthErrors.notLoggedIn());
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        this.getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, final MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(user, "MRGSAvatarCallback cannot be null");

        // Loading is posted to the UI thread because ImageManager is used from the main thread.
        MRGSThreadUtil.runOnUiThread(() -> loadAvatar(user, callback));
    }

    private void loadAvatar(final MRGSUser user, final MRGSAvatarCallback callback) {
        final Context context = MRGService.getAppContext();

        if (context == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }
        String avatarUrl = user.getAvatarUrl();
        // Only a user object that carries an avatar URL can be loaded, so the empty check comes
        // before any image request.
        if (MRGSStringUtils.isEmpty(avatarUrl)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        // The listener re-posts its outcome to the UI thread; a null drawable is the only failure
        // signal it receives.
        ImageManager.OnImageLoadedListener listener = (uri, drawable, isRequestedDrawable) ->
            MRGSThreadUtil.runOnUiThread(() -> {
                if (drawable == null) {
                    callback.onError(AuthErrors.apiError("avatar image failed to load"));
                } else {
                    callback.onSuccess(drawableToBitmap(drawable));
                }
            });
        final ImageManager imageManager = ImageManager.create(context);
        imageManager.loadImage(listener, Uri.parse(avatarUrl));
    }

    private Bitmap drawableToBitmap(final Drawable drawable) {
        // A BitmapDrawable that already holds a bitmap is returned directly, without a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, for example a ColorDrawable, and are
        // drawn into a 1x1 bitmap, which yields that single color.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw with its previous bounds or
        // not at all.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // Receives the current Optional references; reassigning the fields later does not change
        // what an already returned object holds.
        return new GoogleSignInAchievements(this.signInAccount, this.playerAccount);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GoogleSignInLeaderBoards(this, this.signInAccount, this.playerAccount, this.scorePages);
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // isLoggedIn also refreshes signInAccount, so the get() calls below have a value.
        if (!this.isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // we can't get more information when we use only SignInLogin.
        if (this.isOnlySignIn()) {
            final MRGSUser user = AuthUser.builder(this.signInAccount.get().getId(), this.getSocialId()).build();
            callback.onSuccess(user);
        } else {
            final Activity activity = getLastUsedActivity();
            if (activity == null) {
                callback.onError(AuthErrors.apiError("Activity is not attached."));
            } else {
                // In games mode the Play Games players client, built from the stored account,
                // supplies the full profile.
                Games.getPlayersClient(activity, this.signInAccount.get()).getCurrentPlayer()
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                final Player player = task.getResult();
                                if (player != null) {
                                    MRGSLog.vp("Player stats loaded");
                                    final MRGSUser user = GoogleSignInUtils.toMRGSUser(player);

                                    // The user info and the current token reach MRGSSocial before
                                    // the caller is told.
                                    sendUserInfoToMRGS(user);
                                    callback.onSuccess(user);
                                } else {
                                    callback.onError(AuthErrors.apiError("Player is null."));
                                }
                            } else {
                                // A default status is logged when the failure is not an
                                // ApiException; the caller receives the same error either way.
                                int code = 10;
                                if (task.getException() != null && task.getException() instanceof ApiException) {
                                    code = ((ApiException) task.getException()).getStatusCode();
                                }
                                MRGSLog.error("Failed to fetch Stats Data status: " + code + ": " + task.getException());
                                callback.onError(AuthErrors.apiError("Error getting current user"));
                            }
                        });
            }
        }
    }

    private Activity getLastUsedActivity() {
        // Returns the cached activity while it is alive; otherwise it caches whatever MRGService
        // reports as current, which may be null.
        final Activity weakActivity = this.lastActivity.get();
        if (weakActivity != null) {
            return weakActivity;
        }

        final MRGService service = MRGService.getInstance();

        this.lastActivity = new WeakReference<>(service.getCurrentActivity());
        return this.lastActivity.get();
    }

    private Scope[] getScopes() {
        // Wraps each requested scope string in a Play services Scope, in order.
        Scope[] scopes = new Scope[this.scopes.size()];
        for (int i = 0; i < this.scopes.size(); i++) {
            scopes[i] = new Scope(this.scopes.get(i));
        }
        return scopes;
    }

    private Optional<GoogleSignInClient> getSignInClient() {
        if (this.client.isPresent()) {
            return this.client;
        }

        final Activity activity = this.getLastUsedActivity();

        if (activity != null) {

            // The base options decide whether Play Games access is requested in addition to the
            // basic profile.
            final GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                    this.isOnlySignIn()
                        ? GoogleSignInOptions.DEFAULT_SIGN_IN
                        : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN
            );

            // Requesting the id makes getId available, and that id is the only user data in plain
            // sign-in mode.
            builder.requestId();

            // The same login type check in setSignInAccount reads back the matching value, the ID
            // token or the server auth code, both keyed by the configured client id.
            if (this.settings.getLoginType() == MRGSGoogleSignInParams.LoginType.TOKEN) {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for token");
                builder.requestIdToken(this.settings.getClientId());
            } else {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for serverAuthCode");
                builder.requestServerAuthCode(this.settings.getClientId());
            }

            if (this.scopes.size() > 0) {
                // requestScopes takes one required Scope plus varargs, so the first scope fills
                // the required slot and the whole array follows.
                builder.requestScopes(this.getScopes()[0], this.getScopes());
            }

            this.client = Optional.of(GoogleSignIn.getClient(activity, builder.build()));
        } else {
            MRGSLog.error("MRGSGoogleGames getSignInClient no activity attached!!!");
        }
        return this.client;
    }

    private void internalLogin(final OnLoginCallbackProxy proxy) {
        final Optional<GoogleSignInClient> signInClient = this.getSignInClient();

        final Activity activity = this.getLastUsedActivity();
        if (signInClient.isPresent() && activity != null) {

            // Used only after silent sign-in fails or yields no account.
            final Intent signIn = signInClient.get().getSignInIntent();

            // ResultReceiverActivity starts the intent and forwards its result to
            // LoginResultReceiver.
            ResultReceiverActivity.startIntentForResult(activity, signIn, new LoginResultReceiver(proxy));
        } else {
           // Posted to the UI thread to match how every other login outcome reaches the caller.
           MRGSThreadUtil.runOnUiThread(() ->
                proxy.onFailure(AuthErrors.apiError("MRGSGoogleGames internalLogin no activity attached or client not connected")));
        }
    }

    private void resetClient() {
        // The account and player are cleared along with the client, so a login with new scopes
        // cannot reuse an account granted for the old ones.
        this.client = Optional.empty();
        this.signInAccount = Optional.empty();
        this.playerAccount = Optional.empty();
    }

    /**
     * Every successful path calls this so that signInAccount and accessToken always describe the
     * same account.
     */
    private void setSignInAccount(final GoogleSignInAccount account) {
        this.signInAccount = Optional.of(account);

        final String accessToken;

        if (this.settings.getLoginType() == MRGSGoogleSignInParams.LoginType.TOKEN) {
            accessToken = account.getIdToken();
        } else {
            accessToken = account.getServerAuthCode();
        }

        // A missing value becomes an empty token rather than null; for example, server auth code
        // mode with no code still yields a token object.
        this.accessToken = AuthToken.builder(this.getSocialId())
                .withAccessToken(accessToken != null
                        ? accessToken
                        : ""
                )
                .build();
    }

    private void sendUserInfoToMRGS(final MRGSUser user) {
        // Merges the user fields and the token fields into one bundle tagged "google_games".
        Bundle data = AuthUtils.toBundle("google_games", user);
        data.putAll(AuthUtils.toBundle(this.accessToken));
        MRGSSocial.setUserInfo(data);
    }

    /**
     * Bridges the user lookup back to the login callback by turning the user into Credentials.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        /**
         * Captured at construction, so a later token change does not affect this login's result.
         */
        private final MRGSAccessToken accessToken;
        private final MRGSLoginCallback callback;

        MRGSUserInfoCallbackInterceptor(final MRGSAccessToken accessToken,
                final MRGSLoginCallback callback) {
            this.accessToken = accessToken;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            // The credentials carry the social id, the token, and the user together with its id.
            final Credentials credentials = new Credentials(getSocialId());

            credentials.setAccessToken(this.accessToken);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            sendUserInfoToMRGS(user);

            // The caller always receives its result on the UI thread.
            MRGSThreadUtil.runOnUiThread(() -> this.callback.onSuccess(credentials));
        }

        @Override
        public void onError(final MRGSError error) {
            MRGSThreadUtil.runOnUiThread(() -> this.callback.onError(error));
        }
    }

    /**
     * Shared finish step: it stores the account, then fetches the user, whose result the
     * interceptor converts into credentials.
     */
    private class OnLoginCallbackProxy implements OnResultCallback<GoogleSignInAccount, MRGSError> {
        private final MRGSGoogleSignIn googleGames;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(final MRGSGoogleSignIn googleGames, final MRGSLoginCallback callback) {
            this.googleGames = googleGames;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final GoogleSignInAccount account) {
            // Stored again here so that the token field is current before the interceptor captures
            // it.
            setSignInAccount(account);

            final MRGSUserInfoCallbackInterceptor interceptor = new MRGSUserInfoCallbackInterceptor(accessToken, callback);

            this.googleGames.getCurrentUser(interceptor);
        }

        @Override
        public void onFailure(final MRGSError error) {
            // Failures bypass the user lookup and go straight to the caller, on the UI thread.
            MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Receives the sign-in activity's result from ResultReceiverActivity.
     */
    private final class LoginResultReceiver extends ResultReceiver {
        private final OnLoginCallbackProxy callback;

        LoginResultReceiver(final OnLoginCallbackProxy callback) {
            // The main-looper handler makes onReceiveResult, and so the callbacks, run on the main
            // thread.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                // The key must match the one ResultReceiverActivity uses to put the returned
                // intent into the bundle. Any other code (only RESULT_ERROR, sent when the trampoline
                // lacked its destination intent; a missing receiver sends nothing) is reported as
                // the same error; a user cancel arrives as RESULT_OK.
                Intent data = resultData.getParcelable("ACTIVITY_RESULT");
                // Google turns the returned intent into an account task.
                final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isComplete()) {
                    try {
                        // Passing ApiException.class makes a failed task rethrow its ApiException,
                        // which is how a cancel or sign-in error reaches the catch below.
                        final GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            GoogleSignInImpl.this.setSignInAccount(account);
                            callback.onSuccess(account);
                        } else {
                            callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth returns unknown error"));
                        }
                    } catch (final ApiException e) {
                        callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth api exception; " + e.getMessage()));
                    }
                }
            } else {
                callback.onFailure(AuthErrors.apiError("MRGSGoogleGames developer error"));
            }
        }
    }
}
