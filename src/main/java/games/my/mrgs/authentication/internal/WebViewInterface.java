package games.my.mrgs.authentication.internal;

/**
 * The screen that shows a web sign-in page (a WebView dialog or a Custom Tab host); its
 * {@link WebViewController} closes it when the sign-in is over.
 */
public interface WebViewInterface {

    /**
     * Closes the screen.
     */
    void dismiss();
}
