/*
 * Hosts a playable ad in a full-screen dialog with a web view, a close button with a countdown
 * ring, a loading spinner and a background image. Decisions belong to `PlayableAdsController`,
 * built in `onCreate` from the fragment arguments; this class forwards back presses, close clicks,
 * pause and resume to it and exposes view operations it can call. Views are bound in
 * `onCreateView` before `controller.onViewCreated`, so those view methods only work after view
 * creation. Immersive flags are reapplied on every window focus change, and on API 28 and later
 * the close controls are shifted by the display cutout insets.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

public class PlayableAdsFragment extends AdsBaseFragment  {
    private TextView closeButton;
    private ProgressBar closeProgress;
    private ProgressBar progressBar;
    private ImageView backgroundImage;
    private WebView webView;
    private PlayableAdsController controller;

    public static PlayableAdsFragment newFragmentInstance() {
        return new PlayableAdsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The controller exists before any view, so the dialog and view callbacks below can use
        // it.
        controller = new PlayableAdsController(this, bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // `onBackPressed` does not call the superclass, so back never dismisses the dialog by
        // itself; the controller decides.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound first so the controller can reach the web view and close button when
        // notified.
        View root = setupView(inflater, container);
        controller.onViewCreated();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.playable_ads, parent, false);
        webView = view.findViewById(R.id.webview);
        backgroundImage = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        progressBar = view.findViewById(R.id.progress_bar);
        closeProgress = view.findViewById(R.id.close_progress);
        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);
        // Full-screen flags are set again each time the window gains or loses focus.
        view.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
            setFullScreenMode();
        });
        return view;
    }

    private void setupCloseButton(TextView close, ProgressBar closeProgress) {
        // Relies on the close button and progress fields already bound in `setupView`; it starts
        // the button in its countdown state with the progress ring visible.
        setCloseButtonCleanBackground();
        close.setOnClickListener(view -> controller.onCloseButtonClick());

        // Cutout insets exist only from API 28, so older devices keep the layout margins
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            close.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
            closeProgress.setOnApplyWindowInsetsListener((view, insets) -> {
                updatePosition(view, insets);
                return insets;
            });
        }
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int timeLeft) {
        closeProgress.setProgress(timeLeft);
    }

    public void setCloseButtonCleanBackground() {
        // Countdown state: text over a plain background with the progress ring shown.
        // `setCloseButtonBackground` switches to the close icon, clears the text and hides the
        // ring.
        Drawable close_back = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(close_back);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonBackground() {
        Drawable close = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(close);
        // Invisible rather than gone, so the ring keeps its space in the layout.
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        // Invisible keeps the button's space, so other views do not shift when it reappears.
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void setupWebView(WebView web) {
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(false);
        web.getSettings().setMinimumFontSize(1);
        web.getSettings().setMinimumLogicalFontSize(1);
        web.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing checks can be switched off only from API 26.
            web.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                // The tag is a one-time flag per view, since insets can be dispatched many times.
                // Example: a top margin of 16 px with an 80 px cutout becomes 96 px once and stays
                // there.
                Boolean tag = (Boolean) view.getTag();
                if (tag == null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.rightMargin += cutout.getSafeInsetRight();
                    layoutParams.topMargin += cutout.getSafeInsetTop();
                    view.setTag(true);
                    view.setLayoutParams(layoutParams);
                    view.requestLayout();
                    insets.consumeDisplayCutout();
                }
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // Gone rather than invisible, so the spinner takes no space once loading ends.
        progressBar.setVisibility(View.GONE);
    }

    public void showImageBackground(Drawable background) {
        backgroundImage.setImageDrawable(background);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        backgroundImage.setVisibility(View.GONE);
    }

    private void setFullScreenMode() {
        // Hides status and navigation bars and lets content draw under them; the sticky immersive
        // flag lets the bars reappear briefly on a swipe.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void showAdsFromFilePath(String filePath) {
        // An absolute path beginning with a slash yields a URL with three slashes after `file:`.
        String url = "file://" + filePath;
        webView.loadUrl(url);
    }
}
