/*
 * WebViewClient for the billing page that logs SSL errors and hands two kinds of navigation to the
 * hosting MyGamesBillingActivity.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

final class BillingWebViewClient extends WebViewClient {
    /**
     * Has no methods. shouldOverrideUrlLoading casts the held host to MyGamesBillingActivity, so
     * the host passed in must be that activity.
     */
    interface BillingHost {
    }

    @NonNull
    private final BillingHost activity;

    BillingWebViewClient(@NonNull BillingHost activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String errorMessage = error == null ? "ssl error" : "ssl error with code: " + error.getPrimaryError();
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + errorMessage);
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // An error-page URL on either billing host reports invalid parameters and closes the
        // activity. A URL on the payment QR host opens outside the WebView. Returning true keeps
        // the WebView from loading either one itself.
        if (url != null && (url.startsWith("https://billing.example/pub/400.html") || url.startsWith("https://billing-dev.example/pub/400.html"))) {
            ((MyGamesBillingActivity) this.activity).sendInvalidParamsResult();
            return true;
        } else if (url != null && url.contains("qr.nspk.ru")) {
            ((MyGamesBillingActivity) this.activity).openExternalBrowser(url);
            return true;
        } else {
            return false;
        }
    }
}
