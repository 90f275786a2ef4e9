/*
 * Adapts WebView callbacks to the two-method WebClientHandler interface: URL navigations are
 * intercepted and forwarded after a delay, and load errors are turned into IOExceptions.
 */
package games.my.mrgs.coppa.internal.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import java.io.IOException;

class WebClient extends WebViewClient {

    private final WebClientHandler webClientHandler;
    private final Handler handler;

    WebClient(@NonNull WebClientHandler webClientHandler, @NonNull Handler handler) {
        this.webClientHandler = webClientHandler;
        this.handler = handler;
    }

    WebClient(@NonNull WebClientHandler webClientHandler) {
        this(webClientHandler, new Handler(Looper.getMainLooper()));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // Returning true stops the WebView from loading the URL itself; the handler gets it 128 ms
        // later on the handler's looper.
        handler.postDelayed(() -> webClientHandler.onShouldOverrideUrlLoading(url), 128L);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // E.g. description "timeout" with code -8 becomes the message "timeout (-8)"; unlike URLs,
        // errors are forwarded immediately.
        IOException exception = new IOException(description + " (" + errorCode + ")");
        webClientHandler.onReceivedError(exception);
    }

    public interface WebClientHandler {
        void onShouldOverrideUrlLoading(String url);
        void onReceivedError(IOException error);
    }
}
