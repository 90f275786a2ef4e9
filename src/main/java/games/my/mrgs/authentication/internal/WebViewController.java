package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Drives a web sign-in shown by a {@link WebViewInterface}: gives the page to open, reads the
 * redirect that ends the sign-in and reports the result to whoever started it.
 */
public interface WebViewController {

    /**
     * The sign-in page to open.
     */
    @NonNull
    String getUrl();

    /**
     * Offers a URL the page is about to load (or the redirect a Custom Tab delivered).
     *
     * @return true when the controller handled it and the page must not load it
     */
    boolean shouldOverrideUrlLoading(@NonNull String url);

    /**
     * The user left the page without a result.
     */
    void dismiss();

    /**
     * Saves what the controller needs to be created again from the bundle after the screen is
     * recreated.
     */
    void saveStateToBundle(@NonNull Bundle bundle);
}
