/*
 * Shows a static image ad in a full-screen dialog and leaves every decision to a
 * StaticAdsController built from the fragment arguments in onCreate. onCreateView inflates the
 * layout, binds the views and then tells the controller the view exists. The controller calls back
 * into the public methods to set the image, size and center it, and reveal the close button. Each
 * window focus change reapplies immersive mode, the close icon and the click and inset listeners.
 * Back presses, image taps and close taps are all forwarded to the controller.
 */
package games.my.mrgs.advertising.internal;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.P;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;

public class StaticAdsFragment extends AdsBaseFragment {

    private FrameLayout rootView;
    private FrameLayout imageContainer;
    private ImageView imageView;
    private ImageButton closeButton;
    private StaticAdsController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The controller keeps this fragment so it can call back into it. It is built in onCreate,
        // which runs before onCreateDialog and onCreateView, so the dialog and view callbacks find
        // the field already set.
        controller = new StaticAdsController(this, args);
    }

    // Here Fragment is creating its own Dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
            // Back is routed to the controller without calling super, so the dialog does not
            // cancel itself; whether it closes depends on the controller.
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    // Here we creating and customizing out dialog layout
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);
        // Runs after setupView has assigned the view fields, so controller calls into
        // showImageAdDrawable or positionImageView find them set.
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }


    private View setupView(LayoutInflater inflater, ViewGroup container) {

        rootView = (FrameLayout) inflater.inflate(R.layout.static_ads, container, false);

        imageContainer = rootView.findViewById(R.id.image_container);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);

        // Customizing controls when the window gains or loses focus
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The listener fires on both gaining and losing focus, so these three steps repeat each
        // time. The click and inset listeners are replaced rather than added, and the flags are
        // rebuilt from zero.
        vto.addOnWindowFocusChangeListener(hasFocus -> {
            setFullScreenMode();
            setupCloseButton();
            setupImageContainer();
        });

        return rootView;
    }

    // Here we are setting and customizing closeButton
    private void setupCloseButton() {
        setCloseButtonBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
    }

    // Here we are setting listeners to imageContainer and customizing it
    private void setupImageContainer() {
        imageContainer.setOnClickListener(view -> controller.onImageClick());
        // Display cutout insets exist only from API 28, hence the version check.
        if (SDK_INT >= P) {
            imageContainer.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                updatePosition(view, windowInsets);
                return windowInsets;
            });
        }
    }

    // Here we are setting close button background from the resource
    public void setCloseButtonBackground() {

        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_banner_close, null);
        closeButton.setBackground(drawable);

    }

    public void showCloseButton() {

        closeButton.setVisibility(View.VISIBLE);
    }

    private void updatePosition(View v, WindowInsets insets) {
        // Runs at most once per view: the tag set below marks it, so later inset passes add no
        // more margins. This includes the listener registered again in positionImageView. Without
        // a cutout nothing changes.
        if (SDK_INT >= P && insets.getDisplayCutout() != null && v.getTag() == null) {
            FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) v.getLayoutParams());
            lp.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
            lp.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
            lp.topMargin += insets.getDisplayCutout().getSafeInsetTop();
            lp.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
            v.setTag(true);
            v.setLayoutParams(lp);
            v.requestLayout();
            insets.consumeDisplayCutout();
        }
    }

    /**
     * Scales the ad's w by h size to fit the measured root while keeping its aspect ratio, centers
     * it, and keeps the container's earlier margins. Example: a root of 1000x2000 with w=500 and
     * h=500 gives ratio min(2, 4)=2. That yields a 1000x1000 box with leftMargin 0 and topMargin
     * 500, plus any cutout margins. The root must already be measured; before layout it reads 0x0,
     * giving ratio 0 and a zero-size container.
     */
    public void positionImageView(float w, float h) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + w + " h - " + h);
        int dispWidth = rootView.getMeasuredWidth();
        int dispHeight = rootView.getMeasuredHeight();
        float ratio = Math.min((float) dispWidth / w, ((float) dispHeight / h));

        int width = (int) (w * ratio);
        int height = (int) (h * ratio);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);
        // The old params are read before they are replaced so that cutout margins added by
        // updatePosition carry over; the new params start with all margins at zero.
        FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        frameParams.leftMargin = ( dispWidth - width ) / 2;
        frameParams.topMargin = ( dispHeight - height ) / 2;
        frameParams.leftMargin += imageParams.leftMargin;
        frameParams.topMargin += imageParams.topMargin;
        frameParams.rightMargin += imageParams.rightMargin;
        frameParams.bottomMargin += imageParams.bottomMargin;

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);
        imageContainer.setLayoutParams(frameParams);
        imageContainer.requestLayout();

        // The container's tag is still set from any earlier pass, so this listener adds cutout
        // margins only if none were added before.
        if (SDK_INT >= P) {
            imageContainer.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                updatePosition(view, windowInsets);
                return windowInsets;
            });
        }
    }

    // hide system's bars
    private void setFullScreenMode() {
        int flags = 0;
            flags |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // getDialog() is non-null only while the fragment is shown as a dialog, so this must run
        // after the dialog exists.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
