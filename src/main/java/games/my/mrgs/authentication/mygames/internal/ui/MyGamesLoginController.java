/*
 * Runs a My.Games login either in an embedded WebView dialog or in a Chrome Custom Tab. The static
 * entry points pack the caller's options into a Bundle, together with a result receiver that wraps
 * the callback. The hosting UI builds a controller from that Bundle, loads the URL from getUrl and
 * forwards navigations to shouldOverrideUrlLoading. When the success redirect arrives, the
 * controller checks that the returned state matches the one it generated, sends a token or an
 * error through the receiver and closes the view. The receiver then turns that Bundle into a
 * success or error callback on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Controller for auth MyGames WebView windows
 */
public final class MyGamesLoginController implements WebViewController {

    /**
     * These keys carry values between the static factories, the constructor and saveStateToBundle,
     * so each one must be written and read under the same name.
     */
    static private final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    static private final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    static private final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    /**
     * The generated state is saved under this key so that a recreated controller reuses it instead
     * of drawing a new random value that the login response would no longer match.
     */
    static final private String SAVED_STATE = "saved_url_sate";
    static final private String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    static final private String APP_ID_KEY = "APP_ID_KEY";
    static final private String APP_NAME_KEY = "APP_NAME_KEY";
    static final private String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";
    /**
     * For this login host no extra host parameter is added to the redirect.
     */
    static final private String DEFAULT_DOMAIN = "account.my.games";
    /**
     * For the Chrome tab flow this prefix is joined with the package name to form the
     * success-redirect scheme, e.g. package com.example.game gives mygms-com.example.game.
     */
    static final private String MY_GMS_SCHEME_PREFIX = "mygms-";
    static final private String HTTPS_SCHEME = "https";
    static final private String WEB_VIEW_SOURCE = "WEB_VIEW";
    static final private String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";
    /**
     * The first argument is the scheme and the second the MRGS host, which is inserted directly
     * before "pub" with no separator added.
     */
    static final private String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";
    /**
     * This is the redirect sent to the login page, with appId placed in mrgs_id.
     */
    static final private String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    static final private String EXTRA_SIGNUP_EXCLUDE = "signup_exclude";
    static final private String EXTRA_SHOW_AUTH_BTN = "show_auth_btn";
    static final private String EXTRA_LOCALE = "locale";
    static final private String EXTRA_SHOULD_HIDE_BRAND = "should_hide_brand";
    static final private String EXTRA_SHOULD_USE_DEV_ENVIRONMENT = "should_use_dev_environment";
    static final private String PARAM_SIGNUP_EXCLUDE = "&signup_exclude=";
    static final private String PARAM_SHOW_AUTH_BTN = "&show_auth_btn=";
    /**
     * When the brand is hidden, this string replaces both the show_auth_btn and the signup_exclude
     * handling.
     */
    static final private String EXCLUDE_ALL_THIRD_SOCIALS = "&signup_social=false&show_auth_btn=false";
    /**
     * These socials are always excluded in the WebView flow, on top of anything the caller
     * excludes.
     */
    static final private String[] EXCLUDED_NOT_SUPPORTED_SOCIALS = new String[]{"fb", "g"};
    /**
     * The receiver acts only on this result code and ignores any other.
     */
    static final private int LOGIN_RESULT = 1233123;

    /**
     * Holds WEB_VIEW or CHROME_CUSTOM_TAB and selects the redirect scheme, the support_scheme flag
     * and which set of extra parameters is appended.
     */
    private final String source;
    private final String loginSuccessRedirect;
    private final String locale;
    private final boolean shouldHideBrand;
    private final boolean shouldUseDevEnvironment;
    private final String showAuthButton;
    private final List<String> excludedSocials;

    @NonNull
    private final String state;
    @NonNull
    private final WeakReference<WebViewInterface> webView;
    @NonNull
    private final ResultReceiver resultReceiver;
    @NonNull
    private final String clientId;
    @NonNull
    private final String appId;
    @Nullable
    private final String appName;
    @NonNull
    private final String redirectUrl;

    /**
     * Opens CustomTabMainActivity with the login parameters and returns at once; the callback runs
     * later on the main thread when the receiver gets the result. The app name passed along is the
     * application bundle name.
     */
    public static void loginInChromeTabs(@NonNull Activity context,
                                         @NonNull String appId,
                                         @NonNull String clientId,
                                         @Nullable String locale,
                                         boolean shouldUseDevEnvironment,
                                         @Nullable String showAuth,
                                         @Nullable List<String> excludedSocials,
                                         @NonNull MRGSLoginCallback callback) {

        Intent intent = createChromeTabsLoginIntent(context,
                appId,
                MRGSApplication.getInstance().getApplicationBundleName(),
                clientId,
                locale,
                shouldUseDevEnvironment,
                showAuth,
                excludedSocials,
                callback);

        context.startActivity(intent);
    }

    /**
     * Packs the Chrome tab options into the Bundle stored under
     * CustomTabMainActivity.EXTRA_PARAMS. The excluded list is copied into an ArrayList because
     * putStringArrayList needs one; null stays null.
     */
    private static Intent createChromeTabsLoginIntent(@NonNull Activity context,
                                                      @NonNull String appId,
                                                      @NonNull String appName,
                                                      @NonNull String clientId,
                                                      @Nullable String locale,
                                                      boolean shouldUseDevEnvironment,
                                                      @Nullable String showAuth,
                                                      @Nullable List<String> excludedSocials,
                                                      @NonNull MRGSLoginCallback callback) {

        Bundle bundle = new Bundle();
        // The receiver is Parcelable, so it travels inside the Bundle and the callback can be
        // reached from the activity that receives it.
        LoginResultReceiver receiver = new LoginResultReceiver(callback);
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(EXTRA_LOCALE, locale);
        bundle.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);
        bundle.putBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, shouldUseDevEnvironment);
        bundle.putString(EXTRA_SHOW_AUTH_BTN, showAuth);
        bundle.putStringArrayList(EXTRA_SIGNUP_EXCLUDE, excludedSocials != null ? new ArrayList<>(excludedSocials) : null);

        Intent intent = new Intent(context, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, bundle);

        return intent;
    }

    /**
     * Shows the login as a dialog fragment through the activity's framework FragmentManager,
     * tagged "MRGSMyGames"; the callback fires later through the receiver.
     */
    public static void loginInWebView(@NonNull Activity context,
                                      @NonNull String appId,
                                      @NonNull String clientId,
                                      @Nullable String locale,
                                      boolean shouldHideBrand,
                                      boolean shouldUseDevEnvironment,
                                      @Nullable String showAuthButton,
                                      @Nullable List<String> excludedSocials,
                                      @NonNull MRGSLoginCallback callback) {

        MyGamesLoginFragment loginFragment = createLoginFragment(appId,
                MRGSApplication.getInstance().getApplicationBundleName(),
                clientId,
                locale,
                shouldHideBrand,
                shouldUseDevEnvironment,
                showAuthButton,
                excludedSocials,
                callback);

        loginFragment.show(context.getFragmentManager(), "MRGSMyGames");
    }

    /**
     * Builds the same argument Bundle as the Chrome tab path, but adds shouldHideBrand and marks
     * the source as WEB_VIEW.
     */
    private static MyGamesLoginFragment createLoginFragment(@NonNull String appId,
                                                            @NonNull String appName,
                                                            @NonNull String clientId,
                                                            @Nullable String locale,
                                                            boolean shouldHideBrand,
                                                            boolean shouldUseDevEnvironment,
                                                            @Nullable String showAuthButton,
                                                            @Nullable List<String> excludedSocials,
                                                            @NonNull MRGSLoginCallback callback) {
        MyGamesLoginFragment loginFragment = new MyGamesLoginFragment();
        LoginResultReceiver receiver = new LoginResultReceiver(callback);

        Bundle bundle = new Bundle();
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, receiver);
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        bundle.putString(EXTRA_LOCALE, locale);
        bundle.putBoolean(EXTRA_SHOULD_HIDE_BRAND, shouldHideBrand);
        bundle.putBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, shouldUseDevEnvironment);
        bundle.putString(EXTRA_SHOW_AUTH_BTN, showAuthButton);
        bundle.putStringArrayList(EXTRA_SIGNUP_EXCLUDE, excludedSocials != null ? new ArrayList<>(excludedSocials) : null);

        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    /**
     * Reads back a Bundle written either by a factory or by saveStateToBundle; the state is taken
     * from that Bundle if present, otherwise generated here.
     */
    public MyGamesLoginController(@NonNull WebViewInterface webView, @NonNull Bundle bundle) {
        // The cast assumes the MRGService instance is an MRGServiceImpl.
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();

        this.webView = new WeakReference<>(webView);
        this.resultReceiver = bundle.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = bundle.getString(CLIENT_ID_KEY);
        this.appId = bundle.getString(APP_ID_KEY);
        this.appName = bundle.getString(APP_NAME_KEY, null);
        this.locale = bundle.getString(EXTRA_LOCALE, null);
        this.shouldHideBrand = bundle.getBoolean(EXTRA_SHOULD_HIDE_BRAND, false);
        this.shouldUseDevEnvironment = bundle.getBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, false);
        this.showAuthButton = bundle.getString(EXTRA_SHOW_AUTH_BTN, null);
        this.excludedSocials = bundle.getStringArrayList(EXTRA_SIGNUP_EXCLUDE);
        this.redirectUrl = String.format(BASE_REDIRECT, host.getHost(), appId) + getDevEnvironmentParameter(shouldUseDevEnvironment);
        // A fresh state is the decimal string of MRGS.random(0, Integer.MAX_VALUE); a saved one is
        // reused unchanged.
        this.state = bundle.containsKey(SAVED_STATE) ? bundle.getString(SAVED_STATE) : String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
        // A Bundle without a source falls back to the WebView flow.
        this.source = bundle.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);

        // The WebView flow expects its success redirect on https; the Chrome tab flow expects it
        // on the package-specific mygms- scheme. In both cases the path is the same.
        if (WEB_VIEW_SOURCE.equals(source)) {
            loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_SCHEME, host.getHost());
        } else {
            loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, MY_GMS_SCHEME_PREFIX + MRGService.getAppContext().getPackageName(), host.getHost());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(@NonNull String url) {
        // This is a prefix match, so the redirect's query parameters may follow. A match sends
        // exactly one result, closes the view and returns true; any other URL returns false and
        // the WebView loads it normally.
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                MRGSAccessToken token = tryParseResult(url);
                sendLoginResultToReceiver(token);
            } catch (ParseException e) {
                // An empty exception message is replaced with "Unknown error." so the callback
                // always gets some description.
                String errorDescription = e.getMessage();
                if (MRGSStringUtils.isEmpty(errorDescription)) {
                    errorDescription = "Unknown error.";
                }
                sendLoginResultToReceiver(AuthErrors.apiError(errorDescription));
            }
            // Closing happens after the result is sent. The fragment's dismiss only closes the
            // dialog and does not call the controller's dismiss, so no extra cancellation follows.
            close();

            return true;
        }
        return false;
    }

    /**
     * Checks the redirect in a fixed order: server error, presence of state, state match, access
     * token, refresh token, and a positive expires_in. The first failing check becomes a
     * ParseException whose message reaches the callback as an API error.
     */
    private MRGSAccessToken tryParseResult(String url) throws ParseException {
        Bundle values = Utility.parseResponseUri(url);

        String error = values.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }

        String responseState = values.getString("state");
        if (MRGSStringUtils.isEmpty(responseState)) {
            throw new ParseException("Can not find state in response", 0);
        }

        // A state that differs from the one generated for this controller is rejected, so a
        // redirect from some other login attempt cannot complete this one.
        if (!responseState.equals(state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", responseState, state), 0);
        }

        String accessToken = values.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        String refreshToken = values.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // A missing expires_in defaults to "0" and then fails the positive check below.
        int expiresIn = Integer.parseInt(values.getString("expires_in", "0"));
        if (expiresIn <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        // The refresh token is stored as the token secret. The expiration is the current MRGS Unix
        // time plus expiresIn, e.g. 1000 + 3600 gives 4600.
        return AuthToken.builder("mygames")
                .withAccessToken(accessToken)
                .withTokenSecret(refreshToken)
                .withExpirationDate(MRGS.timeUnix() + expiresIn)
                .build();
    }

    @NonNull
    @Override
    public String getUrl() {
        // The URL is rebuilt on every call, but state, redirect and options are all fixed fields,
        // so repeated calls give the same URL unless MRGSMyGames settings change.
        return createUrlPath();
    }

    /**
     * Create url path from params
     *
     * @return url
     */
    private String createUrlPath() {
        // The login page base URL comes from the MyGamesWrapper host, not from a constant.
        String loginPageUrl = ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost();
        // support_scheme is 1 only for the Chrome tab flow.
        String supportParam = "&support_scheme=" + (CHROME_TABS_SOURCE.equals(this.source) ? "1" : "0");

        String redirectPath;
        String host = Uri.parse(loginPageUrl).getHost();
        //if url was changed we need to send custom host to account
        if (MRGSStringUtils.isNotEmpty(host) && !DEFAULT_DOMAIN.equals(host)) {
            // The extra parameters are encoded together with the redirect, so they travel inside
            // redirect_uri rather than as top-level query parameters.
            redirectPath = Utility.encodeUrl(redirectUrl + supportParam + "&host=" + host);
        } else {
            redirectPath = Utility.encodeUrl(redirectUrl + supportParam);
        }

        StringBuilder url = new StringBuilder();
        // The state placed here is the one the success redirect must echo back.
        String urlPath = String.format(Locale.US, "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                loginPageUrl, clientId, redirectPath, state);
        url.append(urlPath);
        {
            if (MRGSStringUtils.isNotEmpty(appName)) {
                url.append("&client_name=").append(appName);
            }
            if (locale != null) {
                url.append("&lang=").append(locale);
            }

            // When MRGSMyGames is set to ignore a cached session, the page is told to skip the
            // current session.
            if (MRGSMyGames.getInstance().shouldIgnoreCachedSession()) {
                url.append("&ignore_current_session=1");
            }

            //Disable popup in auth form
            url.append("&disable_popup=1");

            // The source picks which extra parameters are added; they are always appended last.
            if (WEB_VIEW_SOURCE.equals(this.source)) {
                url = new StringBuilder(applyExtraParamsWebView(url.toString()));
            } else {
                url = new StringBuilder(applyExtraParamsBrowser(url.toString()));
            }
        }
        return url.toString();
    }

    /**
     * With the brand hidden, the method returns early and showAuthButton and the excluded list are
     * ignored. Otherwise signup_exclude is always added and contains at least fb and g. For
     * example, a caller list of vk and g becomes the set fb, g, vk with the duplicate dropped,
     * joined in HashSet order, which is not fixed.
     */
    private String applyExtraParamsWebView(String rawUrl) {
        String url = rawUrl;
        if (shouldHideBrand) {
            url += EXCLUDE_ALL_THIRD_SOCIALS;
            return url;
        }

        if (MRGSStringUtils.isNotEmpty(showAuthButton)) {
            url += PARAM_SHOW_AUTH_BTN + showAuthButton;
        }

        Set<String> excludedSocialsSet = new HashSet<>(Arrays.asList(EXCLUDED_NOT_SUPPORTED_SOCIALS));

        if (excludedSocials != null && !excludedSocials.isEmpty()) {
            excludedSocialsSet.addAll(excludedSocials);
        }

        url += PARAM_SIGNUP_EXCLUDE + String.join(",", excludedSocialsSet);
        return url;
    }

    /**
     * The browser flow has no default exclusions and no hide-brand handling. signup_exclude is
     * added only for a non-empty caller list, with duplicates removed, and show_auth_btn only when
     * non-empty.
     */
    private String applyExtraParamsBrowser(String rawUrl) {
        String url = rawUrl;
        if (MRGSStringUtils.isNotEmpty(showAuthButton)) {
            url += PARAM_SHOW_AUTH_BTN + showAuthButton;
        }

        if (excludedSocials != null && !excludedSocials.isEmpty()) {
            Set<String> excludedSocialsSet = new HashSet<>(excludedSocials);
            url += PARAM_SIGNUP_EXCLUDE + String.join(",", excludedSocialsSet);
        }
        return url;
    }

    /**
     * Reports a cancellation without closing the view; the fragment's back-press handler calls
     * this and then closes the dialog itself.
     */
    @Override
    public void dismiss() {
        sendLoginResultToReceiver(AuthErrors.canceled());
    }

    /**
     * Writes the same keys the constructor reads, plus SAVED_STATE, so a controller rebuilt from
     * this Bundle keeps the same receiver and expects the same state.
     */
    @Override
    public void saveStateToBundle(@NonNull Bundle bundle) {
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE_KEY, source);
        bundle.putString(EXTRA_LOCALE, locale);
        bundle.putBoolean(EXTRA_SHOULD_HIDE_BRAND, shouldHideBrand);
        bundle.putBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, shouldUseDevEnvironment);
        bundle.putString(EXTRA_SHOW_AUTH_BTN, showAuthButton);
        bundle.putStringArrayList(EXTRA_SIGNUP_EXCLUDE, excludedSocials != null ? new ArrayList<>(excludedSocials) : null);
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(SAVED_STATE, state);
    }

    /**
     * Only sends the error; the caller is expected to close the view, as the fragment's SSL
     * handler does.
     */
    void dismissWithError(@NonNull String errorDescription) {
        sendLoginResultToReceiver(AuthErrors.apiError(errorDescription));
    }

    private void close() {
        WebViewInterface view = webView.get();
        if (view != null) {
            view.dismiss();
        }
    }

    /**
     * Returns the dev flag as a query suffix appended to the redirect, or an empty string.
     */
    private String getDevEnvironmentParameter(boolean shouldUseDevEnvironment) {
        return shouldUseDevEnvironment ? "&dev_env=1" : "";
    }


    /**
     * Error results carry the error under LOGIN_ERROR_KEY and no token, so the receiver takes its
     * error branch.
     */
    private void sendLoginResultToReceiver(@NonNull MRGSError error) {
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putParcelable(LOGIN_ERROR_KEY, error);
        }
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    /**
     * Token results carry the token under LOGIN_RESPONSE_KEY; the receiver checks this key first.
     */
    private void sendLoginResultToReceiver(@NonNull MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        if (token != null) {
            bundle.putParcelable(LOGIN_RESPONSE_KEY, token);
        }
        resultReceiver.send(LOGIN_RESULT, bundle);
    }

    /**
     * Bridges a result back to the caller's callback. It is built on a main-looper Handler, so
     * onSuccess and onError run on the main thread.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        @NonNull
        private final MRGSLoginCallback callback;

        LoginResultReceiver(@NonNull MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A Bundle holding neither a token nor an error is reported as a cancellation.
            if (resultCode == LOGIN_RESULT) {
                MRGSAccessToken token = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                if (token != null) {
                    Credentials credentials = new Credentials("mygames");
                    credentials.setAccessToken(token);
                    callback.onSuccess(credentials);
                } else {
                    MRGSError error = resultData.getParcelable(LOGIN_ERROR_KEY);
                    if (error == null) {
                        error = AuthErrors.canceled();
                    }
                    callback.onError(error);
                }
            }
        }
    }
}
