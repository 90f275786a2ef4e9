/*
 * Runs the Facebook OAuth dialog for a web login and carries its result back to the caller across
 * activities. loginInChromeTabs packs the app id, the permissions and a LoginResultReceiver into a
 * bundle and starts FacebookCustomTabActivity. The constructor reads those same keys. getUrl gives
 * the page to open, and shouldOverrideUrlLoading turns the redirect into a Token or an MRGSError,
 * sends it through the receiver and closes the screen. saveStateToBundle writes the keys back with
 * the state value, so a controller built again from them still accepts the answer to the dialog
 * opened earlier.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.GraphRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Facebook web login (OAuth dialog with the implicit token flow). The dialog redirects to
 * fbconnect://cct.{appId}, the address the manifest routes to FacebookCustomTabActivity, with the
 * result in the fragment, e.g.
 * {@code fbconnect://cct.123#access_token=...&expires_in=5183999&granted_scopes=public_profile,email&state=...},
 * or with error parameters when the user declined.
 */
public final class LoginController implements WebViewController {

    private static final String DIALOG_HOST = "m.facebook.com";
    /**
     * The dialog path uses the same API version constant as GraphRequest, so login and later Graph
     * calls point at one version.
     */
    private static final String DIALOG_PATH = "/" + GraphRequest.GRAPH_API_VERSION + "/dialog/oauth";

    /**
     * Bundle keys shared by loginInChromeTabs, the constructor and saveStateToBundle. Renaming one
     * breaks building a controller from a saved bundle.
     */
    private static final String APP_ID_KEY = "FB_APP_ID_KEY";
    private static final String PERMISSIONS_KEY = "FB_PERMISSIONS_KEY";
    private static final String RESULT_RECEIVER_KEY = "FB_LOGIN_RESULT_RECEIVER_KEY";
    private static final String STATE_KEY = "FB_LOGIN_STATE_KEY";
    /**
     * Keys of the result bundle. LoginResultReceiver reads exactly these and checks the token key
     * first.
     */
    private static final String TOKEN_KEY = "FB_LOGIN_TOKEN";
    private static final String ERROR_KEY = "FB_LOGIN_ERROR";
    /**
     * Sent with every result; onReceiveResult ignores any other code.
     */
    private static final int LOGIN_RESULT = 64206;

    private static final String GRANTED_SCOPES = "granted_scopes";
    private static final String USER_CANCELED_CODE = "4201";

    /**
     * Weak, so the controller does not keep a closed screen alive; close() then does nothing.
     */
    @NonNull
    private final WeakReference<WebViewInterface> webView;
    @NonNull
    private final ResultReceiver resultReceiver;
    @NonNull
    private final String appId;
    @NonNull
    private final ArrayList<String> permissions;
    @NonNull
    private final String state;
    /**
     * Shared by both sendResult overloads, so a token and an error can never both be sent.
     */
    private boolean answered;

    /**
     * Opens the login dialog in a Custom Tab; the callback is called once on the main thread, with
     * the token or with the error (a cancel when the user leaves the dialog).
     */
    public static void loginInChromeTabs(@NonNull Activity activity,
                                         @NonNull String appId,
                                         @NonNull List<String> permissions,
                                         @NonNull FacebookLogin callback) {
        // The permissions are copied into an ArrayList because putStringArrayList takes only that
        // type.
        final Bundle params = new Bundle();
        params.putString(APP_ID_KEY, appId);
        params.putStringArrayList(PERMISSIONS_KEY, new ArrayList<>(permissions));
        // A new receiver for each call, so each login reports to its own callback.
        params.putParcelable(RESULT_RECEIVER_KEY, new LoginResultReceiver(callback));
        activity.startActivity(FacebookCustomTabActivity.createIntent(activity,
                FacebookCustomTabActivity.CONTROLLER_LOGIN, params));
    }

    LoginController(@NonNull WebViewInterface webView, @NonNull Bundle bundle) {
        this.webView = new WeakReference<>(webView);
        // Null when the bundle has no receiver; every sendResult then returns without sending.
        this.resultReceiver = bundle.getParcelable(RESULT_RECEIVER_KEY);
        // A missing app id becomes "", which still goes out as client_id and into the redirect
        // prefixes of isRedirect.
        this.appId = bundle.getString(APP_ID_KEY, "");
        final ArrayList<String> savedPermissions = bundle.getStringArrayList(PERMISSIONS_KEY);
        this.permissions = savedPermissions != null ? savedPermissions : new ArrayList<>();
        // Kept across recreation so the answer to the dialog opened before still matches.
        final String savedState = bundle.getString(STATE_KEY);
        // A random value from 0 to Integer.MAX_VALUE - 1 as decimal text, e.g. "918273645". An
        // empty saved value counts as missing and gets a fresh one.
        this.state = MRGSStringUtils.isNotEmpty(savedState)
                ? savedState
                : String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
    }

    @NonNull
    @Override
    public String getUrl() {
        // The parameters are collected in a Bundle, which Utility.buildUri turns into the query of
        // the dialog URL.
        final Bundle query = new Bundle();
        query.putString("client_id", appId);
        query.putString("redirect_uri", FacebookUtils.getActionViewUrl(appId));
        // Asks for the token and the granted list in the redirect, where tryParseResult reads
        // them.
        query.putString("response_type", "token,granted_scopes");
        query.putString("return_scopes", "true");
        // Asks again for permissions the user declined before, e.g. user_friends for getFriends.
        query.putString("auth_type", "rerequest");
        query.putString("display", "touch");
        // The same value must come back in the redirect; tryParseResult rejects any other value.
        query.putString("state", state);
        // With no permissions the scope parameter is left out. Otherwise, e.g., [public_profile,
        // email] gives scope=public_profile,email.
        if (!permissions.isEmpty()) {
            query.putString("scope", MRGSStringUtils.join(permissions, ","));
        }
        return Utility.buildUri(DIALOG_HOST, DIALOG_PATH, query).toString();
    }

    /**
     * Takes the redirect to the app scheme (fb{appId}://authorize or fbconnect://cct.{appId});
     * every other URL is left to the page.
     */
    @Override
    public boolean shouldOverrideUrlLoading(@NonNull String url) {
        // Any URL that is neither redirect returns false, so the page loads it as usual.
        if (!isRedirect(url)) {
            return false;
        }
        try {
            // Exactly one of token, API error or cancel reaches sendResult. A second redirect
            // finds answered set, so nothing more is sent.
            sendResult(tryParseResult(url));
        } catch (ParseException e) {
            // Covers an exception without a message, which would otherwise report null.
            final String description = MRGSStringUtils.isEmpty(e.getMessage()) ? "Unknown error." : e.getMessage();
            sendResult(AuthErrors.apiError(description));
        } catch (CanceledException e) {
            sendResult(AuthErrors.canceled());
        }
        // The screen closes after every handled redirect, success or failure. If closing leads to
        // dismiss(), its cancel is dropped because answered is already set.
        close();
        return true;
    }

    private boolean isRedirect(@NonNull String url) {
        // Prefix match, because the result parameters follow the base redirect address.
        return url.startsWith(FacebookUtils.getRedirectUrl(appId))
                || url.startsWith(FacebookUtils.getActionViewUrl(appId));
    }

    /**
     * Checks in order: a reported error, the state, the access token, the lifetime.
     */
    @NonNull
    private Token tryParseResult(@NonNull String url) throws ParseException, CanceledException {
        final Bundle values = Utility.parseResponseUri(url);

        final String error = values.getString("error");
        final String errorCode = values.getString("error_code");
        final String errorReason = values.getString("error_reason");
        // Any single error field marks a failure. For example, only error_reason=user_denied is a
        // cancel, and only error=server_error is an API error.
        if (MRGSStringUtils.isNotEmpty(error) || MRGSStringUtils.isNotEmpty(errorCode)
                || MRGSStringUtils.isNotEmpty(errorReason)) {
            if ("user_denied".equals(errorReason) || "access_denied".equals(error)
                    || USER_CANCELED_CODE.equals(errorCode)) {
                throw new CanceledException();
            }
            // Reports the most descriptive field present, falling back through error, reason and
            // code. For example, error=server_error with no description reports "server_error".
            throw new ParseException(firstNotEmpty(values.getString("error_description"),
                    values.getString("error_message"), error, errorReason, errorCode), 0);
        }

        // Checked before the token, so a response that has a token but a missing or foreign state
        // is rejected.
        final String responseState = values.getString("state");
        if (MRGSStringUtils.isEmpty(responseState)) {
            throw new ParseException("Can not find state in response", 0);
        }
        if (!responseState.equals(state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", responseState, state), 0);
        }

        if (MRGSStringUtils.isEmpty(values.getString(Token.ACCESS_TOKEN_KEY))) {
            throw new ParseException("Can not find access token in response", 0);
        }
        // Zero or a negative lifetime is rejected, e.g. expires_in=0.
        if (Utility.getBundleLong(values, Token.EXPIRES_IN_KEY) <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        // The dialog names the list "granted_scopes"; the token reads it under its own key.
        if (values.getString(Token.GRANTED_SCOPE_KEY) == null && values.getString(GRANTED_SCOPES) != null) {
            values.putString(Token.GRANTED_SCOPE_KEY, values.getString(GRANTED_SCOPES));
        }
        return Token.fromBundle(values);
    }

    @NonNull
    private static String firstNotEmpty(String... values) {
        // Checked in argument order; null and empty values are skipped.
        for (String value : values) {
            if (MRGSStringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return "Unknown error.";
    }

    /**
     * Leaving the dialog without a redirect is a cancel.
     */
    @Override
    public void dismiss() {
        sendResult(AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(@NonNull Bundle bundle) {
        // answered is not written, so a controller rebuilt from this bundle starts unanswered.
        bundle.putString(APP_ID_KEY, appId);
        bundle.putStringArrayList(PERMISSIONS_KEY, new ArrayList<>(permissions));
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(STATE_KEY, state);
    }

    private void close() {
        final WebViewInterface view = webView.get();
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * The caller is answered once; a later cancel from closing the tab is dropped.
     */
    private void sendResult(@NonNull Token token) {
        if (answered || resultReceiver == null) {
            return;
        }
        answered = true;
        final Bundle bundle = new Bundle();
        bundle.putParcelable(TOKEN_KEY, token);
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    /**
     * Same guard as the token overload. The error goes under ERROR_KEY, which the receiver reads
     * only when no token is present.
     */
    private void sendResult(@NonNull MRGSError error) {
        if (answered || resultReceiver == null) {
            return;
        }
        answered = true;
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ERROR_KEY, error);
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    /**
     * Private, so it only carries a cancel from tryParseResult to shouldOverrideUrlLoading.
     */
    private static final class CanceledException extends Exception {
        CanceledException() {
            super("User canceled");
        }
    }

    /**
     * Parcelable, so it travels in the activity extras and saved state; the main-looper handler
     * makes the callback run on the main thread.
     */
    private static final class LoginResultReceiver extends ResultReceiver {
        @NonNull
        private final FacebookLogin callback;

        LoginResultReceiver(@NonNull FacebookLogin callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, @Nullable Bundle resultData) {
            if (resultCode != LOGIN_RESULT) {
                return;
            }
            if (resultData != null) {
                // Needed when the bundle was marshalled through the receiver's binder.
                resultData.setClassLoader(Token.class.getClassLoader());
            }
            // A token wins. Otherwise the error is passed on, and a bundle with neither, or no
            // bundle, is reported as a cancel.
            final Token token = resultData != null ? resultData.getParcelable(TOKEN_KEY) : null;
            if (token != null) {
                callback.onSuccess(token);
            } else {
                MRGSError error = resultData != null ? resultData.getParcelable(ERROR_KEY) : null;
                callback.onError(error != null ? error : AuthErrors.canceled());
            }
        }
    }
}
