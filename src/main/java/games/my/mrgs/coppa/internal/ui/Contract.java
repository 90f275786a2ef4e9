/*
 * Splits the COPPA dialog into two parts. The View only shows what it is told. The Presenter holds
 * the flow and also receives WebView navigation through WebClient.WebClientHandler. The view calls
 * loadContent once its widgets exist and onDetach when it is destroyed; after onDetach the
 * presenter must not call back into the view.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The COPPA dialog (View) and what drives it (Presenter).
 */
interface Contract {

    interface View {

        /**
         * Covers the page with a progress indicator and message.
         */
        void showLoader(@NonNull String message);

        void hideLoader();

        /**
         * Shows the HTML of a page.
         */
        void showPage(@NonNull String content);

        /**
         * An alert the user closes with OK; the page stays.
         */
        void showError(@NonNull String title, @NonNull String message);

        void hideKeyboard();

        /**
         * Closes the dialog, reporting nothing.
         */
        void closeDialog();

        @Nullable
        Context getContext();
    }

    /**
     * Also receives the page's navigation from the WebView.
     */
    interface Presenter extends WebClient.WebClientHandler {

        /**
         * Shows the first page; called once the view is ready.
         */
        void loadContent();

        void onBackPressed();

        /**
         * The view is gone; nothing must be shown in it any more.
         */
        void onDetach();
    }
}
