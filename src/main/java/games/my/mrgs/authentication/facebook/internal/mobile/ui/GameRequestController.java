/*
 * Builds the app-request dialog address, reads the redirect that ends the dialog, and delivers
 * exactly one outcome to the caller. requestWithChromeTabs packs its arguments and a
 * RequestResultReceiver into a Bundle and starts FacebookCustomTabActivity. The activity then
 * builds this controller from that Bundle, or from the one saveStateToBundle filled before a
 * recreation. shouldOverrideUrlLoading turns the redirect into either a recipient list or an
 * error, and both sendResult overloads pass it through the receiver once, guarded by answered. On
 * the main thread, RequestResultReceiver turns the Bundle back into a single callback call.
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
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.api.GraphRequest;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facebook app-request (game invite) web dialog. When the user sends, the dialog redirects to
 * fbconnect://cct.{appId}?request={requestId}&to[0]={userId}&to[1]={userId}...; a cancel redirects
 * with error_code=4201 (or without a request id).
 */
public final class GameRequestController implements WebViewController {

    private static final String DIALOG_HOST = "m.facebook.com";
    /**
     * The path follows GraphRequest.GRAPH_API_VERSION, so the dialog version changes together with
     * the Graph API calls.
     */
    private static final String DIALOG_PATH = "/" + GraphRequest.GRAPH_API_VERSION + "/dialog/apprequests";

    /**
     * The same keys serve the launch parameters and the saved state, so the constructor reads
     * either Bundle the same way.
     */
    private static final String APP_ID_KEY = "FB_REQUEST_APP_ID_KEY";
    private static final String MESSAGE_KEY = "FB_REQUEST_MESSAGE_KEY";
    private static final String TITLE_KEY = "FB_REQUEST_TITLE_KEY";
    private static final String NATIVE_SUGGESTIONS_KEY = "FB_REQUEST_NATIVE_SUGGESTIONS_KEY";
    private static final String EXCLUDED_IDS_KEY = "FB_REQUEST_EXCLUDED_IDS_KEY";
    private static final String RESULT_RECEIVER_KEY = "FB_REQUEST_RESULT_RECEIVER_KEY";
    /**
     * Keys of the result Bundle: exactly one of the two is filled, and the receiver reads
     * recipients first.
     */
    private static final String RECIPIENTS_KEY = "FB_REQUEST_RECIPIENTS";
    private static final String ERROR_KEY = "FB_REQUEST_ERROR";
    /**
     * The receiver drops any result that arrives with a different code.
     */
    private static final int REQUEST_RESULT = 64207;

    /**
     * The error_code value treated as the user cancelling, as opposed to a real API error.
     */
    private static final String USER_CANCELED_CODE = "4201";

    @NonNull
    private final WeakReference<WebViewInterface> webView;
    @NonNull
    private final ResultReceiver resultReceiver;
    @NonNull
    private final String appId;
    @NonNull
    private final String message;
    @Nullable
    private final String title;
    private final boolean useNativeSuggestions;
    @NonNull
    private final ArrayList<String> excludedIds;
    /**
     * Set by the first sendResult, so later redirects, back presses and destroy calls send nothing
     * more.
     */
    private boolean answered;

    /**
     * Opens the app-request dialog in a Custom Tab. The callback is called once on the main thread
     * with the ids of the invited users, or with the error (a cancel when the user leaves the
     * dialog without sending).
     *
     * @param useNativeSuggestions true to let the dialog suggest only friends who already use the
     *                             app (filters=app_users); false shows all friends.
     * @param excludedIds          users the dialog must not offer.
     */
    public static void requestWithChromeTabs(@NonNull Activity activity,
                                             @NonNull String appId,
                                             @NonNull String message,
                                             @Nullable String title,
                                             boolean useNativeSuggestions,
                                             @NonNull List<String> excludedIds,
                                             @NonNull MRGSSocial.GameRequestResultCallback callback) {
        final Bundle params = new Bundle();
        params.putString(APP_ID_KEY, appId);
        params.putString(MESSAGE_KEY, message);
        params.putString(TITLE_KEY, title);
        params.putBoolean(NATIVE_SUGGESTIONS_KEY, useNativeSuggestions);
        // The copy is needed because putStringArrayList only takes an ArrayList, whatever List the
        // caller passed.
        params.putStringArrayList(EXCLUDED_IDS_KEY, new ArrayList<>(excludedIds));
        // The receiver is parceled into the launch Bundle; results sent on it reach the callback
        // posted to the main thread.
        params.putParcelable(RESULT_RECEIVER_KEY, new RequestResultReceiver(callback));
        activity.startActivity(FacebookCustomTabActivity.createIntent(activity,
                FacebookCustomTabActivity.CONTROLLER_GAME_REQUEST, params));
    }

    GameRequestController(@NonNull WebViewInterface webView, @NonNull Bundle bundle) {
        this.webView = new WeakReference<>(webView);
        this.resultReceiver = bundle.getParcelable(RESULT_RECEIVER_KEY);
        // A missing app id or message becomes an empty string rather than null.
        this.appId = bundle.getString(APP_ID_KEY, "");
        this.message = bundle.getString(MESSAGE_KEY, "");
        this.title = bundle.getString(TITLE_KEY);
        this.useNativeSuggestions = bundle.getBoolean(NATIVE_SUGGESTIONS_KEY, false);
        final ArrayList<String> saved = bundle.getStringArrayList(EXCLUDED_IDS_KEY);
        // A missing list becomes empty, which makes getUrl leave out exclude_ids.
        this.excludedIds = saved != null ? saved : new ArrayList<>();
    }

    @NonNull
    @Override
    public String getUrl() {
        final Bundle query = new Bundle();
        query.putString("app_id", appId);
        // shouldOverrideUrlLoading accepts URLs that start with this same address, which is how
        // the dialog's end is recognized.
        query.putString("redirect_uri", FacebookUtils.getActionViewUrl(appId));
        query.putString("display", "touch");
        query.putString("message", message);
        if (MRGSStringUtils.isNotEmpty(title)) {
            query.putString("title", title);
        }
        if (useNativeSuggestions) {
            query.putString("filters", "app_users");
        }
        if (!excludedIds.isEmpty()) {
            // For example, excluded ids [11, 22] produce exclude_ids=11,22.
            query.putString("exclude_ids", MRGSStringUtils.join(excludedIds, ","));
        }
        return Utility.buildUri(DIALOG_HOST, DIALOG_PATH, query).toString();
    }

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull String url) {
        // Any other URL returns false and leaves the result unsent and the host open.
        if (!url.startsWith(FacebookUtils.getRedirectUrl(appId))
                && !url.startsWith(FacebookUtils.getActionViewUrl(appId))) {
            return false;
        }
        final Bundle values = Utility.parseResponseUri(url);
        final String errorCode = values.getString("error_code");
        final String errorMessage = values.getString("error_message");
        // Errors are checked before the request id. error_code=4201 gives a cancel, error_code=2
        // with no message gives "Game request failed with code 2", and a redirect with neither
        // error nor request id is also a cancel.
        if (MRGSStringUtils.isNotEmpty(errorCode) || MRGSStringUtils.isNotEmpty(errorMessage)) {
            if (USER_CANCELED_CODE.equals(errorCode)) {
                sendResult(AuthErrors.canceled());
            } else {
                sendResult(AuthErrors.apiError(MRGSStringUtils.isNotEmpty(errorMessage)
                        ? errorMessage : "Game request failed with code " + errorCode));
            }
        } else if (MRGSStringUtils.isEmpty(values.getString("request"))) {
            // The dialog was closed without sending.
            sendResult(AuthErrors.canceled());
        } else {
            sendResult(parseRecipients(values));
        }
        // The host is closed for every recognized redirect, whatever the result was.
        close();
        return true;
    }

    /**
     * Recipients come as to[0]=..&to[1]=.. (collected into a list by the URL parser) or as one
     * comma-separated "to".
     */
    @NonNull
    private static ArrayList<String> parseRecipients(@NonNull Bundle values) {
        final ArrayList<String> recipients = new ArrayList<>();
        // The parser's list form wins; only when it is absent is a single comma-separated string
        // split.
        final ArrayList<String> list = values.getStringArrayList("to");
        if (list != null) {
            for (String id : list) {
                if (MRGSStringUtils.isNotEmpty(id)) {
                    recipients.add(id);
                }
            }
        } else {
            final String joined = values.getString("to");
            if (MRGSStringUtils.isNotEmpty(joined)) {
                // Pieces are trimmed and empty ones skipped, so "11, 22,,33" gives [11, 22, 33].
                for (String id : Arrays.asList(joined.split(","))) {
                    if (MRGSStringUtils.isNotEmpty(id.trim())) {
                        recipients.add(id.trim());
                    }
                }
            }
        }
        return recipients;
    }

    @Override
    public void dismiss() {
        // This sends a cancel only when no result went out before; otherwise answered makes it a
        // no-op.
        sendResult(AuthErrors.canceled());
    }

    @Override
    public void saveStateToBundle(@NonNull Bundle bundle) {
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(MESSAGE_KEY, message);
        bundle.putString(TITLE_KEY, title);
        bundle.putBoolean(NATIVE_SUGGESTIONS_KEY, useNativeSuggestions);
        bundle.putStringArrayList(EXCLUDED_IDS_KEY, new ArrayList<>(excludedIds));
        // The receiver travels with the saved state, so a recreated controller still answers the
        // caller's callback.
        bundle.putParcelable(RESULT_RECEIVER_KEY, resultReceiver);
    }

    private void close() {
        // The reference is weak so the controller does not keep the activity alive; a cleared
        // reference skips the close.
        final WebViewInterface view = webView.get();
        if (view != null) {
            view.dismiss();
        }
    }

    private void sendResult(@NonNull ArrayList<String> recipients) {
        // Both overloads share this guard, so the first result, success or error, is the only one
        // sent.
        if (answered || resultReceiver == null) {
            return;
        }
        answered = true;
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList(RECIPIENTS_KEY, recipients);
        resultReceiver.send(REQUEST_RESULT, bundle);
    }

    private void sendResult(@NonNull MRGSError error) {
        if (answered || resultReceiver == null) {
            return;
        }
        answered = true;
        final Bundle bundle = new Bundle();
        bundle.putParcelable(ERROR_KEY, error);
        resultReceiver.send(REQUEST_RESULT, bundle);
    }

    private static final class RequestResultReceiver extends ResultReceiver {
        @NonNull
        private final MRGSSocial.GameRequestResultCallback callback;

        RequestResultReceiver(@NonNull MRGSSocial.GameRequestResultCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, @Nullable Bundle resultData) {
            if (resultCode != REQUEST_RESULT) {
                return;
            }
            if (resultData != null) {
                // The class loader must be set before the parcelable error can be read back out of
                // the Bundle.
                resultData.setClassLoader(MRGSError.class.getClassLoader());
            }
            final ArrayList<String> recipients = resultData != null
                    ? resultData.getStringArrayList(RECIPIENTS_KEY) : null;
            // A non-null list means success, even when empty, as when the redirect carries a
            // request id but no "to" values.
            if (recipients != null) {
                callback.onSuccess(recipients);
            } else {
                final MRGSError error = resultData != null ? resultData.getParcelable(ERROR_KEY) : null;
                // A missing Bundle or error is reported as a cancel, so the callback always gets
                // either recipients or an error.
                callback.onError(error != null ? error : AuthErrors.canceled());
            }
        }
    }
}
