/*
 * Plays a video ad, with an image banner, in a full-screen dialog driven by a VideoAdsController
 * created from the fragment arguments. onCreateView binds the views and wires the touch, click,
 * completion, error and prepared events to the controller, then notifies it. The controller then
 * calls the public methods to load the video or image, update the close button's text and
 * progress, swap the mute icons and toggle visibility. Pause and resume go to the controller, and
 * each window focus change reapplies immersive mode. Methods that load drawables check isAdded
 * first and do nothing when the fragment is detached.
 */
package games.my.mrgs.advertising.internal;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.P;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

public class VideoAdsFragment extends AdsBaseFragment {

    // Views of fragment
    private TextView closeButton;
    private ProgressBar closeProgress;
    private ImageButton muteButton;
    private ImageView imageView;
    private VideoView videoView;
    private VideoAdsController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Created before any view or dialog callback runs, so those callbacks always find it set;
        // it holds this fragment to call back into.
        controller = new VideoAdsController(this, args);
    }

    // Here Fragment is creating its own Dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                // Back skips super, so the dialog does not cancel on its own; the controller alone
                // decides what back does.
                controller.onBackPressed();
            }
        };
    }

    // Here we creating and customizing out dialog layout
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);
        // Called only after setupView has bound every view field, so controller callbacks into the
        // show and set methods find them non-null.
        controller.onViewCreated();
        return view;
    }

    // Here we are pausing VideoView
    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    // Here we are starting VideoView
    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss throws
        // once the host has saved its state. The cost is that the dismissal is not recorded in
        // that saved state.
        super.dismissAllowingStateLoss();
    }

    @SuppressLint("ClickableViewAccessibility")
    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.video_ads, container, false);
        videoView = view.findViewById(R.id.video);
        imageView = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        closeProgress = view.findViewById(R.id.close_progress);
        muteButton = view.findViewById(R.id.mute_button);

        setupVideoView(videoView);
        setupImageView(imageView);
        // setupCloseButton reaches the closeButton and closeProgress fields through
        // setCloseButtonCleanBackground, so the fields must be assigned above before these calls.
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Only immersive mode is reapplied on focus changes here; the listeners are set once
        // during setup.
        vto.addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());

        return view;
    }

    // Here we are setting and customizing closeButton
    private void setupCloseButton(TextView button, ProgressBar progressBar) {
        setCloseButtonCleanBackground();
        button.setOnClickListener(view -> controller.onCloseButtonClick());
        // Cutout insets need API 28. The button and its progress ring each get the same cutout
        // margins, once per view thanks to the tag in updatePosition.
        if (SDK_INT >= P) {
            button.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                updatePosition(view, windowInsets);
                return windowInsets;
            });
            progressBar.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                updatePosition(view, windowInsets);
                return windowInsets;
            });
        }
    }

    // Here we are setting listener to imageView
    private void setupImageView(ImageView imageView) {
        imageView.setOnClickListener(view -> controller.onImageClick());
    }

    // Here we are setting and customizing muteButton
    private void setupMuteButton(ImageButton button) {
        button.setOnClickListener(view -> controller.onMuteButtonClick());
        if (SDK_INT >= P) {
            button.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                updatePosition(view, windowInsets);
                return windowInsets;
            });
        }
    }

    // Here we are setting listeners to videoView
    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView videoView) {
        // Only ACTION_DOWN is consumed and reported, so a tap reaches the controller once, on
        // press. Other actions return false and fall through to VideoView's own handling.
        videoView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                controller.onVideoTouch();
                return true;
            } else {
                return false;
            }
        });
        // Method references hand the MediaPlayer callbacks straight to the controller; whether an
        // error counts as handled is the value onVideoError returns.
        videoView.setOnCompletionListener(controller::onVideoComplete);
        videoView.setOnErrorListener(controller::onVideoError);
        videoView.setOnPreparedListener(controller::onVideoPrepared);
    }

    // Here we are changing text and progress bar in close button
    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }
    public void setCloseButtonProgress(int progress) {

        closeProgress.setProgress(progress);
    }

    // Here we are setting the progress background to close button
    public void setCloseButtonCleanBackground() {
        // getResources throws when the fragment is detached, so calls arriving late are logged and
        // ignored. During setup the fragment is attached, so this passes.
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonCleanBackground()");
            return;
        }
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_close_back, null);
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.VISIBLE);
    }

    // Here we are setting the close icon background to close button and hiding the progress
    public void setCloseButtonBackground() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonBackground()");
            return;
        }
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_banner_close, null);
        // The text is cleared so no leftover label is drawn over the icon. INVISIBLE keeps the
        // progress ring's layout space, so the button does not move.
        closeButton.setText("");
        closeButton.setBackground(drawable);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    // Here we are setting volume on symbol to mute button
    public void showUnmutedButton() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showUnmutedButton()");
            return;
        }
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(drawable);
    }

    // Here we are setting volume off symbol to mute button
    public void showMuteddButton() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showMuteddButton()");
            return;
        }
        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(drawable);
    }

    // Here we are setting visibility of mute button
    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }
    public void hideMuteButton() {
        // INVISIBLE rather than GONE keeps the button's space, so nearby views do not shift when
        // it hides.
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }
    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    // Here we are fading out VideoView and hiding it when the animation ends
    public void hideVideoView() {
        // A 20 ms fade to transparent. Setting GONE at the end removes the view from layout and
        // touch handling, which alpha 0 alone would not do.
        videoView.animate().alpha(0f).setDuration(20).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                videoView.setVisibility(View.GONE);
            }
        });
    }

    private void updatePosition(View v, WindowInsets insets) {
        // Runs at most once per view: the tag set below marks it, so repeated inset passes do not
        // stack margins. Without a cutout nothing changes.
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

    // hide system's bars
    private void setFullScreenMode() {
        int flags = 0;
        flags |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // getDialog() is non-null only while the fragment is shown as a dialog. The flags are set
        // whole each time rather than merged with earlier ones.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(flags);
    }


    public void showVideoAdFromPath(String path) {
        // VideoView prepares the source asynchronously; readiness arrives through the prepared
        // listener set in setupVideoView, which forwards it to the controller.
        videoView.setVideoPath(path);
    }

    public void showImageAdDrawable(Drawable imageDrawable) {
        imageView.setImageDrawable(imageDrawable);
    }
}
