/*
 * Takes the page URL and the callback id from intent extras and hosts that page. A page error
 * records an MRGSError and finishes the activity. When the activity really finishes, onDestroy
 * reports the recorded error, or null, to MRGSMyGamesSupportImpl under the same id.
 */
package games.my.mrgs.support.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupport;

/**
 * The support widget: a full-screen WebView on the widget's page. Pages of the site open inside
 * it, links of other schemes (mail, store) in their own apps; back goes back in the widget and,
 * on its first page, closes it. A page that fails to load closes it with the error. When it
 * closes, the show call's callback gets the outcome.
 */
public final class MRGSMyGamesSupportActivity extends Activity {

    /**
     * Set by MRGSMyGamesSupportImpl.show; the callback id links this screen to its pending
     * callback.
     */
    static final String EXTRA_URL = "games.my.mrgs.support.URL";
    static final String EXTRA_CALLBACK_ID = "games.my.mrgs.support.CALLBACK_ID";

    private WebView webView;
    private int callbackId;
    /**
     * The first error seen; it stays null when the user simply closes the widget.
     */
    private MRGSError error;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default 0 matches no stored callback, since ids start at 1, so a missing extra leads
        // to no answer.
        callbackId = getIntent().getIntExtra(EXTRA_CALLBACK_ID, 0);
        final String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            // Without a URL the activity finishes at once, and onDestroy still reports this error.
            error = new MRGSError(MRGSMyGamesSupportImpl.ERROR_PAGE, "No support widget page to open");
            finish();
            return;
        }
        webView = new WebView(this);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WidgetClient());
        setContentView(webView);
        // After a recreation, the WebView's saved history is restored. The start URL is loaded
        // again only when there is no saved state or restoring it fails.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // rotation, so the callback waits for the real close.
        if (isFinishing()) {
            ((MRGSMyGamesSupportImpl) MRGSMyGamesSupport.getInstance()).onWidgetClosed(callbackId, error);
        }
        super.onDestroy();
    }

    private void closeWithError(String text) {
        MRGSLog.error("MRGSMyGamesSupport widget: " + text);
        // Only the first error is kept, so a later failure while finishing cannot replace the
        // cause.
        if (error == null) {
            error = new MRGSError(MRGSMyGamesSupportImpl.ERROR_PAGE, text);
        }
        finish();
    }

    private final class WidgetClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            final String scheme = uri.getScheme();
            // Returning false lets web pages load inside the widget; every other scheme is handed
            // to the system.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return false;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                MRGSLog.error("MRGSMyGamesSupport widget: nothing opens " + uri);
            }
            // Returns true even when no app handled the link, so the WebView never tries to load a
            // non-web scheme itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of images or scripts inside the page are ignored; only a failure of the
            // main document closes the widget.
            if (request.isForMainFrame()) {
                closeWithError(request.getUrl() + " did not load: " + error.getErrorCode() + " " + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                closeWithError(request.getUrl() + " answered HTTP " + response.getStatusCode() + " " + response.getReasonPhrase());
            }
        }
    }
}
