/*
 * Runs a full-screen video ad inside a VideoAdsFragment dialog. showAds packs the campaign as JSON
 * into the fragment's arguments, and the constructor rebuilds it and derives the skip, click-delay
 * and show-event timings. The public on* methods take lifecycle, MediaPlayer and click callbacks;
 * the fragment is held weakly, and UI updates are skipped once it is gone. Two CountDownTimers
 * drive the close-button countdown and the delayed show event: onPause cancels both and stores the
 * playback position, and onResume rebuilds them from what remained. On completion the companion
 * image, if one loaded, replaces the video, and close() dismisses the dialog, reports to
 * VideoEventSender and sends a local broadcast with the result.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Obtained in initAudio. It stays null if the fragment is gone at that point, and then
     * isMuted, muteAudio and unMuteAudio leave the stream volume untouched.
     */
    private AudioManager audioManager;

    private WeakReference<VideoAdsFragment> weakFragment;
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;

    /**
     * Set by the image-loading callback and read on video completion, so it decides whether the
     * banner replaces the video.
     */
    private volatile boolean hasBanner = false;
    private boolean closeButtonEnabled;
    /**
     * Starts false and is set only in onResume, so video touches before the first resume are
     * ignored. A successful video click clears it until the next resume.
     */
    private boolean bannerClickEnabled;

    /**
     * Seconds of the skip countdown still to run, computed by saveCurrentPosition on pause. It is
     * used to restart the close timer from where it stopped.
     */
    private int secondsLeft;

    /**
     * Music-stream volume to restore on unmute. If the stream was already at 0 when captured,
     * unMuteAudio leaves the volume unchanged.
     */
    private int volume = 0;
    private int stopPosition = 0;
    private int skipSeconds;
    private boolean videoComplete;
    /**
     * Whole seconds until the show event fires. The timer's onTick keeps it current, so a pause
     * and resume continue from the remaining value.
     */
    private int sendingShowEventCountdown;
    /**
     * Wall-clock time before which onVideoTouch ignores touches, measured from construction.
     */
    private long disableClicksUntil;

    private String videoLink;
    private String bannerLink;

    private MRGSAdvertisingCampaign campaign;
    private VideoEventSender eventSender;
    private MediaPlayer mediaPlayer;

    /**
     * Returns without showing anything if the activity is null or destroyed, because a dialog
     * fragment cannot be attached to a destroyed activity.
     */
    public static void showAds(final Activity activity, final MRGSAdvertisingCampaign campaign, final String payload) {
        if (activity == null) {
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: activity is null.");
            return;
        }

        if (activity.isDestroyed()) {
            final String causeOfError = activity.getClass().getName() + " is broken (isDestroyed). Impossible to attach video to destroyed activity.";
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: " + causeOfError);
            return;
        }

        final FragmentManager fragmentManager = activity.getFragmentManager();
        final VideoAdsFragment dialogFragment = new VideoAdsFragment();
        final Bundle arguments = new Bundle();
        // The campaign travels as a JSON string in the arguments Bundle, and the constructor
        // parses it back under the same key.
        arguments.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        arguments.putString(PAYLOAD_KEY, payload);
        dialogFragment.setArguments(arguments);
        dialogFragment.show(fragmentManager, VideoAdsController.class.getSimpleName());
    }

    /**
     * Rebuilds the campaign from the fragment arguments. If the campaign string is absent or
     * cannot be parsed, it calls close(true) at once, so the broadcast reports the show as
     * uncompleted.
     */
    public VideoAdsController(final VideoAdsFragment fragment, Bundle arguments) {
        weakFragment = new WeakReference<>(fragment);
        final String campaignAsString = arguments.getString(CAMPAIGN_KEY);
        if (campaignAsString == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        final String payload = arguments.getString(PAYLOAD_KEY);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignAsString));

        if (campaign != null) {
            eventSender = new VideoEventSender(campaign, payload);
            skipSeconds = campaign.getSkipSeconds();
            // Show-event delay as a share of the skip time, truncated to whole seconds. For
            // example, with skipSeconds 10 and getSendTime 0.5 the delay is 5 seconds; a result of
            // 0 means onViewCreated creates no timer.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            videoLink = campaign.getLink();
            bannerLink = campaign.getCompanionClickThrough();
        } else {
            MRGSLog.d("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    private void initAudio() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            // Records the current music volume before any mute, so unMuteAudio has a level to
            // restore.
            audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Starts the show-event timer, sets the mute icon from the current stream volume, then starts
     * loading the banner image and the video.
     */
    public void onViewCreated() {
        final VideoAdsFragment fragment = weakFragment.get();

        if (fragment != null) {
            if (sendingShowEventCountdown > 0) {
                createSendShowEventTimer(sendingShowEventCountdown);
            }

            initAudio();

            // The icon reflects whether the device stream is already silent, not a setting stored
            // in this controller.
            if (isMuted()) {
                fragment.showMuteddButton();
            } else {
                fragment.showUnmutedButton();
            }

            loadData();
        }
    }

    /**
     * Creates the timer but does not start it; callers call start(). The 16 ms tick updates the
     * countdown text and progress about once per frame. Nothing is replaced if a timer already
     * exists.
     */
    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            final long secondsToMillis = TimeUnit.SECONDS.toMillis(seconds);
            closeButtonTimer = new CountDownTimer(secondsToMillis, 16) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * Unlike the close timer, this one is started as soon as it is created. onFinish reports the
     * show as completed with the current playback second.
     */
    private void createSendShowEventTimer(int seconds) {
        final long millis = TimeUnit.SECONDS.toMillis(seconds);

        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Keeps the remaining seconds current so onResume can rebuild the timer for
                    // just that remainder.
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (eventSender != null) {
                        final Context context = MRGService.getAppContext();
                        eventSender.onShowCompleted(context, currentVideoPositionSeconds(), true);
                    }
                }
            }.start();
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * The image is loaded in the background and may arrive after the video starts; the video path
     * is handed straight to the fragment.
     */
    private void loadData() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            final File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            final String localFilePath = MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign);
            final String localImageFilePath = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);

            if (localImageFilePath != null) {
                loadImageBannerFromPath(localImageFilePath);
            }

            MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + localFilePath);
            MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + localImageFilePath);

            fragment.showVideoAdFromPath(localFilePath);
        }
    }

    /**
     * Decodes the cached image scaled against the screen size. The result is empty if the image
     * has no dimensions, the fragment is gone, or decoding returns null.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(String localImageFilePath) {
        return () -> {
            final VideoAdsFragment fragment = weakFragment.get();
            final Rect imageDimensions = MRGSImageUtils.getBitmapSize(localImageFilePath);
            if (!imageDimensions.isEmpty() && fragment != null) {
                final int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                final int screenHeight = MRGSDevice.getInstance().getScreenHeight();
                final Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(localImageFilePath,
                        imageDimensions.width(), imageDimensions.height(),
                        screenWidth, screenHeight);

                if (bitmap != null) {
                    return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap));
                }
            }
            return Optional.empty();
        };
    }

    private void loadImageBannerFromPath(String imagePath) {
        // An absent outer result is reported as a content-loading error. An empty inner result,
        // such as an undecodable image or a fragment that is gone, simply shows no banner.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(imagePath), loadedImage -> {
            if (loadedImage.isPresent()) {
                final VideoAdsFragment fragment = weakFragment.get();
                final Optional<BitmapDrawable> optionalAdImage = loadedImage.get();

                if (fragment != null && optionalAdImage.isPresent()) {
                    // Set only when the drawable was actually handed to the fragment, so
                    // onVideoComplete swaps to the banner only if one exists.
                    hasBanner = true;
                    fragment.showImageAdDrawable(optionalAdImage.get());
                }
            } else {
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    /**
     * Cancels both timers and stores the rounded playback position and remaining skip seconds.
     * This lets onResume and onVideoPrepared carry on from the same point.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
        if (eventSender != null) {
            eventSender.onPauseVideo();
        }
    }

    /**
     * Re-enables a video click, for example after returning from a link opened by onVideoTouch. It
     * restarts any countdown that still had seconds left.
     */
    public void onResume() {
        bannerClickEnabled = true;
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
        if (eventSender != null) {
            final Context context = MRGService.getAppContext();
            eventSender.onStartVideo(context);
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Fires only after the click delay has passed and at most once per resume, sending the click
     * event and opening the video link.
     */
    public void onVideoTouch() {
        final boolean timeIsOut = System.currentTimeMillis() >= disableClicksUntil;
        if (timeIsOut && bannerClickEnabled) {
            bannerClickEnabled = false;
            final VideoAdsFragment fragment = weakFragment.get();
            if (fragment != null) {
                if (eventSender != null) {
                    eventSender.onClickVideo(fragment.getActivity());
                }
                openStoreLink(fragment, videoLink);
            }
        }
    }

    /**
     * Unlike video touches, banner clicks have no delay or once-per-resume guard. The companion
     * link is used only when it is non-empty and passes validateLink; otherwise the video link is
     * used.
     */
    public void onImageClick() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (eventSender != null) {
                eventSender.onClickBanner(fragment.getActivity());
            }
            final String companionClickThrough = bannerLink;
            final boolean useCompanion = !MRGSStringUtils.isEmpty(companionClickThrough) && MRGSAdvertisingUtils.validateLink(companionClickThrough);
            openStoreLink(fragment, useCompanion ? companionClickThrough : videoLink);
        }
    }

    /**
     * Failures such as no app able to handle the link are only logged, so the ad stays open.
     */
    private void openStoreLink(VideoAdsFragment fragment, String link) {
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: browser not found");
        } catch (Exception e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
        }
    }

    /**
     * Only the muting direction sends a mute event; unmuting restores the saved volume without an
     * event.
     */
    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
            if (eventSender != null) {
                final Context context = MRGService.getAppContext();
                eventSender.onMuteVideo(context);
            }
        }
    }

    /**
     * Clears mediaPlayer and stopPosition, so later position reads, such as the one close() passes
     * to onShowCompleted, return 0 seconds.
     */
    public void onVideoComplete(MediaPlayer mp) {
        videoComplete = true;
        if (hasBanner) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }
        showCloseButton();
        // Enables the close button at once, even if the countdown timer has not finished.
        setCloseButtonBackground();
        if (eventSender != null) {
            final Context context = MRGService.getAppContext();
            eventSender.onVideoCompleted(context);
        }
        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * Playback starts from stopPosition through seekTo, and onSeekComplete calls start(). With a
     * skip time of 0, the video length is used instead: a 12400 ms video gives ceil(12.4) = 13
     * seconds.
     */
    public void onVideoPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mediaPlayer.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();
        if (skipSeconds == 0) {
            skipSeconds = (int) Math.ceil(mp.getDuration() / 1000f);
        }
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            // After a pause the countdown resumes with the saved remainder rather than the full
            // skip time.
            final int seconds = secondsLeft > 0 ? secondsLeft : skipSeconds;
            createCloseButtonTimer(seconds);
            showCloseButton();
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * The signature matches MediaPlayer.OnErrorListener.onError; there, returning false means the
     * error is not handled and the player goes on to call its completion listener.
     */
    public boolean onVideoError(MediaPlayer mp, int what, int extra) {
        if (eventSender != null) {
            final Context context = MRGService.getAppContext();
            String cause = "MediaPlayer error with what: " + what + " and extra: " + extra;
            eventSender.onVideoError(context, cause);
        }
        return false;
    }

    /**
     * Restores the volume first so the device is not left muted after the ad. The broadcast always
     * sends skipped as false, and uncompleted is true only from the constructor's failure paths.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            if (eventSender != null) {
                eventSender.onShowCompleted(fragment.getActivity(), currentVideoPositionSeconds(), false);
            }
            Intent intent = new Intent("games.my.mrgs.advertising.callback");
            intent.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            intent.putExtra("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
        }
    }

    private void setCloseButtonCountdown(long millisUntilFinished) {
        if (!videoComplete) {
            final long millisUntilFinishedSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
            // Progress is the share of the full skip time still remaining, in percent. With 2500
            // ms left of a 5 s skip it is 50, and the text shows 3, because toSeconds(2500) is 2
            // and 1 is added.
            final int progress = (int) (millisUntilFinished / (float) TimeUnit.SECONDS.toMillis(skipSeconds) * 100);
            // Keeps clicks and back presses ignored while the countdown is running.
            closeButtonEnabled = false;
            setCloseButtonText(String.valueOf(millisUntilFinishedSeconds + 1));
            setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonText(String text) {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonBackground() {
        // Called both when the countdown finishes and on video completion; it is the only place
        // that enables closing.
        closeButtonEnabled = true;
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void showMuteButton() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    private void showImageBanner() {
        final VideoAdsFragment fragment = weakFragment.get();
        // Also checks hasBanner, so it does nothing unless the image was loaded.
        if (fragment != null && hasBanner) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                int position = mediaPlayer.getCurrentPosition();
                // Round down to whole seconds so the skip countdown resumes consistently
                stopPosition = position - position % 1000;
                secondsLeft = skipSeconds - (int) (0.001 * stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    private boolean isMuted() {
        // Checks the live stream volume, so a mute done outside the ad also counts.
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    private void muteAudio() {
        if (audioManager != null) {
            // Saves the level before zeroing it, so unMuteAudio can restore it later.
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteddButton();
        }
    }

    private void unMuteAudio() {
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        final VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * Falls back to stopPosition if the player throws, and returns 0 when there is no player, for
     * example before preparation or after completion.
     */
    private long currentVideoPositionSeconds() {
        long positionMillis = 0;
        if (mediaPlayer != null) {
            try {
                positionMillis = mediaPlayer.getCurrentPosition();
            } catch (Throwable e) {
                positionMillis = stopPosition;
            }
        }
        return TimeUnit.MILLISECONDS.toSeconds(positionMillis);
    }
}
