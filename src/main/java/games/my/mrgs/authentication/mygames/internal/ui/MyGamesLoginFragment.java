/*
 * Shows the My.Games login page in a WebView inside a dialog and relays its events to a
 * MyGamesLoginController built from the fragment arguments on attach. onCreateView inflates the
 * layout, configures the WebView and loads the controller's URL. The web client passes URL loads
 * to the controller, shows the loader while a page loads, and turns SSL errors into an error
 * result followed by closing. A back press reports cancellation before closing, and dismiss allows
 * state loss so it can run after state has been saved.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.R;
import games.my.mrgs.authentication.internal.WebViewInterface;

public final class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {

    @Nullable
    private MyGamesLoginController loginController;
    @Nullable
    private WebView webView;
    @Nullable
    private View loaderView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller is created here because onCreateView and the dialog's back handler use it
        // without a null check; it reads the arguments set by createLoginFragment.
        loginController = createController(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.login_fragment, container);
        webView = layout.findViewById(R.id.webview);
        loaderView = layout.findViewById(R.id.loader);

        setupWebView();

        // Loads the URL built by the controller, which carries the state that the success redirect
        // must match.
        webView.loadUrl(loginController.getUrl());
        return layout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A custom Dialog intercepts the back press so the caller gets a cancellation result
        // before the dialog closes.
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                loginController.dismiss();
                dismiss();
            }
        };
    }

    @Override
    public void dismiss() {
        // Closing with state loss allowed lets this run from WebView callbacks even after the
        // activity has saved its state.
        super.dismissAllowingStateLoss();
    }

    @NonNull
    private MyGamesLoginController createController(Bundle bundle) {
        return new MyGamesLoginController(this, bundle);
    }

    /**
     * Accepts cookies, including third-party ones on Lollipop and later, and enables JavaScript
     * and DOM storage. Minimum font sizes are set to 1, and on Oreo and later Safe Browsing is
     * turned off.
     */
    private void setupWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private static class LoginWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logs the page's console messages at the level the page reports, then keeps the
            // default handling.
            MRGSLog.vp("MRGSMyGames Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull String url) {
            // Returns true only for the success redirect, which the controller consumes and then
            // closes the dialog for.
            return loginController.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loader is shown at the start of each page load and hidden when the page
            // finishes.
            loaderView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loaderView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default WebViewClient handling cancels the load; the controller is then told,
            // unless it has not been created yet.
            super.onReceivedSslError(view, handler, error);
            if (loginController == null) {
                return;
            }

            String errorDescription = "ssl error";
            if (error != null) {
                // Appends the primary SSL error code, so the result reads, e.g., "ssl error with
                // code: 3".
                errorDescription += " with code: " + error.getPrimaryError();
            }

            loginController.dismissWithError(errorDescription);
            dismiss();
        }
    }
}
