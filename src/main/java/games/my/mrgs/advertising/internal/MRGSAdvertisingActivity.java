/*
 * Shows one full-screen ad campaign from locally cached media: either a video, optionally followed
 * by an end image, or a single static image. showVideo and showStatic pass the campaign as a JSON
 * string in the intent extras and set the static cleanStart flag, which onCreate consumes before
 * rebuilding the campaign. Media views are scaled to fit the display, centred inside a padded area
 * and given close and mute buttons just outside their top corners; on API 28+ a display cutout
 * shifts each of them. Clicks, video completion, the skip timer, back presses and onStop all end
 * in closeActivity, which sends the show event at most once, restores the music volume, sends a
 * local broadcast with the outcome flags and finishes.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class MRGSAdvertisingActivity extends Activity {


    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Action of the local broadcast sent by closeActivity. Its boolean extras are keyed by the
     * CLICKED, SKIPPED and UNCOMPLETED constants below.
     */
    public static final String ACTION_CALLBACK = "games.my.mrgs.advertising.callback";

    public static final String CLICKED = "games.my.mrgs.advertising.callback.clicked";

    /**
     * SKIPPED is true only for a close without a click while the skipped field is still set. Only
     * video ads ever set that field, so static ads always report false.
     */
    public static final String SKIPPED = "games.my.mrgs.advertising.callback.skipped";
    /**
     * True only when onStop closes an activity that was not already finishing.
     */
    public static final String UNCOMPLETED = "games.my.mrgs.advertising.callback.uncompleted";

    /**
     * Button sizes in dp, multiplied by display density before use; density 3.0 gives 90 px.
     */
    private static final int MUTE_BUTTON_SIZE_DP = 30;
    private static final int CLOSE_BUTTON_SIZE_DP = 30;

    /**
     * Corner radius in dp for the image drawable, scaled by density in initImageView.
     */
    private static final int ROUND_CORNER_RADIUS = 10;

    /**
     * Set by showVideo/showStatic just before startActivity and cleared in onCreate. Any onCreate
     * that finds it false finishes at once, so each call shows the ad only once.
     */
    private static boolean cleanStart;
    /**
     * True when launched through showVideo. It picks the layout, keeps the close button hidden at
     * first, and makes closeActivity send the show event.
     */
    private boolean videoAd;
    /**
     * Campaign crosses the intent as JSON and is rebuilt with fromMRGSMap in onCreate;
     * FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    public static void showVideo(Activity activity, MRGSAdvertisingCampaign campaign, boolean isFullScreen, String payload) {
        Intent intent = new Intent(activity, MRGSAdvertisingActivity.class);
        intent.putExtra("video", true);
        intent.putExtra("fullscreen", isFullScreen);
        intent.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        intent.putExtra("payload", payload);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanStart = true;

        activity.startActivity(intent);
    }

    /**
     * Same launch as showVideo except that the "video" extra is false, which selects the image
     * layout.
     */
    public static void showStatic(Activity activity, MRGSAdvertisingCampaign campaign, boolean isFullScreen, String payload) {
        Intent intent = new Intent(activity, MRGSAdvertisingActivity.class);
        intent.putExtra("video", false);
        intent.putExtra("fullscreen", isFullScreen);
        intent.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        intent.putExtra("payload", payload);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanStart = true;

        activity.startActivity(intent);
    }

    private ImageView imageView;
    private VideoView videoView;
    /**
     * Captured in the prepared listener, only to read the video duration.
     */
    private MediaPlayer _mediaPlayer;

    /**
     * One-shot timer that reveals the close button after the campaign's skip seconds; onDestroy
     * cancels it.
     */
    private CountDownTimer _timer;
    private String _url;
    private String _payload;
    private boolean onlyVideo;
    private CountDownTimer _sendCampaignShowEventTimer;
    /**
     * Guard in sendShowCampaignEvent so the timer and closeActivity together send at most one
     * event.
     */
    private boolean showEventAlreadySent;
    private int _skipSeconds;

    /**
     * Playback position saved in onPause and sought back in onResume; 0 means play from the start.
     */
    private int stopPosition;
    /**
     * True from the start of a video ad until the video completes or a touch on it counts as a
     * click.
     */
    private boolean skipped;
    /**
     * Wall-clock ms before which touches on the video are ignored. Clicks on the image are not
     * gated by it.
     */
    private long _disableClicksUntil;

    private ImageButton closeButton;

    private boolean wasClosed;

    private AudioManager _audioManager;
    /**
     * Music stream volume saved before muting and written back by unMuteAudio.
     */
    private int _volume;

    private ImageButton muteButton;
    private boolean _muted;

    private MRGSAdvertisingCampaign campaign;

    /**
     * Natural pixel sizes of the media, kept so onConfigurationChanged can lay the views out
     * again.
     */
    private Rect imageSize;
    private Rect videoSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this runs before any layout
        // is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The orientation lock is requested even when the activity is about to finish because
        // cleanStart is false.
        lockScreenOrientation();

        if (!cleanStart) {
            finish();
            return;
        }

        cleanStart = false;

        Intent intent = getIntent();

        String campaignString = intent.getStringExtra("campaign");

        if (campaignString == null) {
            MRGSLog.vp("MRGSAdvertisingActivity can not extract campaign");
            finish();
            return;
        }

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignString));

        _payload = intent.getStringExtra("payload");

        _url = campaign.getLink();

        _skipSeconds = campaign.getSkipSeconds();

        int clickInSeconds = campaign.getClickInSeconds();

        // With clickInSeconds 3 at time T, touches on the video count only from T + 3000 ms.
        _disableClicksUntil = System.currentTimeMillis() + clickInSeconds * 1000;

        showEventAlreadySent = false;

        boolean isFullScreen = intent.getBooleanExtra("fullscreen", false);

        if (isFullScreen) {

            // Below API 16 only the FLAG_FULLSCREEN window flag set above applies.
            if (Build.VERSION.SDK_INT >= 16) {
                // 3846 on API 19+ in immersive mode
                // 1798 on API 16-18 in lean back mode - LeanBack
                int uiFlags = Build.VERSION.SDK_INT >= 19 ? 3846 : 1798;
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            }
        }

        File cacheDir = MRGSAdvertisingUtils.getCacheDir(this);

        String localImagePath = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);

        // Without a cached image, a video ad has no end card and a static ad gets a zero image
        // size.
        onlyVideo = localImagePath == null;

        videoAd = intent.getBooleanExtra("video", false);

        if (videoAd) {  // show video

            // Starts true and is cleared by completion or a counted click, so closing early
            // reports a skip.
            skipped = true;

            String localVideoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(cacheDir, campaign);

            MRGSLog.d("MRGSAdvertising show video campaign id: " + campaign.getId() + " content at path: " + localImagePath + " video path: " + localVideoPath);

            // The layout must be set before initVideoView/initImageView, which look up their views
            // by id.
            setContentView(R.layout.video_activity);

            // Runs before initVideoView so the mute button has an audio manager and a saved volume
            // to work with.
            initAudio();
            initVideoView(localVideoPath);
            if (!onlyVideo) {
                initImageView(localImagePath);
                // The end image is hidden until the completion listener swaps it in.
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }

        } else {  // show image
            MRGSLog.d("MRGSAdvertising show static campaign id: " + campaign.getId() + " content at path: " + localImagePath);
            setContentView(R.layout.image_activity);

            initImageView(localImagePath);
        }

        closeButton = findViewById(R.id.close_button);
        VectorDrawableCompat closeButtonDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setImageDrawable(closeButtonDrawable);
        closeButton.setOnClickListener(v -> closeActivity(false));

        // For video the button is placed by the video and hidden until the skip timer or
        // completion shows it; static ads show it at once.
        if (videoAd) {
            positionCloseButtonInView(videoView, closeButton);
            closeButton.setVisibility(View.GONE);
        } else {
            positionCloseButtonInView(imageView, closeButton);
        }
    }

    private void initVideoView(String localVideoPath) {
        // Sets the video path, touch, completion and prepared listeners, the mute toggle and the
        // skip timer, then sizes the view. Playback itself begins in onResume.
        videoView = findViewById(R.id.video);
        muteButton = findViewById(R.id.mute_button);
        VectorDrawableCompat muteButtonDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(muteButtonDrawable);

        // set the path to videoplayer
        videoView.setVideoPath(localVideoPath);
        stopPosition = 0;

        // ACTION_DOWN is always consumed. After the click delay it clears skipped, so
        // closeActivity reports a click and no skip, and the show event is sent with skipped
        // false.
        videoView.setOnTouchListener((tv, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (System.currentTimeMillis() >= _disableClicksUntil) {
                    skipped = false;
                    closeActivity(true);
                }
                return true;
            }
            return false;
        });

        // catch the completion of video
        videoView.setOnCompletionListener(mp -> {
            // Completion counts as a full view. With an end image, the video and mute button are
            // hidden and the close button moves to the image; otherwise it stays at the video.
            skipped = false;

            if (imageView != null) {
                videoView.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                positionCloseButtonInView(imageView, closeButton);
            } else {
                positionCloseButtonInView(videoView, closeButton);
            }
            closeButton.setVisibility(View.VISIBLE);
        });

        // schedule the show event once the video duration is known
        videoView.setOnPreparedListener(mp -> {
            // The duration is known only once the player is prepared, so the show event timer
            // starts here.
            _mediaPlayer = mp;
            int duration = _mediaPlayer.getDuration();

            initSendShowEventTimer(duration);

        });

        muteButton.setOnClickListener(v -> {
            if (_muted) {
                unMuteAudio();
            } else {
                muteAudio();
            }
        });

        // Tick interval equals the full length, so only onFinish matters: 5 skip seconds shows the
        // close button after 5000 ms. With 0, only completion shows it.
        if (_skipSeconds > 0) {
            _timer = new CountDownTimer(_skipSeconds * 1000L, _skipSeconds * 1000L) {
                @Override
                public void onTick(long timeRemaining) {

                }

                @Override
                public void onFinish() {
                    positionCloseButtonInView(videoView, closeButton);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }


        // check video size for save resize canvas and button
        videoSize = getVideoSize(localVideoPath);

        // A null size means no frame could be read; the activity then closes with clicked false
        // before anything is shown.
        if (videoSize != null) {

            positionViewInCenterOfRootView(videoView, videoSize.width(), videoSize.height());

            positionMuteButtonInView(videoView, muteButton);

        } else {
            // if no video size - we have a problem
            closeActivity(false);
        }
    }

    private void initSendShowEventTimer(int duration) {
        // The send time is a fraction of the duration: a 30000 ms video with send time 0.5 fires
        // after 15000 ms. At 0 or below no timer runs and closeActivity sends the event.
        if (campaign.getSendTime() > 0) {
            int sendEventDuration = (int) (duration * campaign.getSendTime());

            _sendCampaignShowEventTimer = new CountDownTimer(sendEventDuration, sendEventDuration) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    sendShowCampaignEvent(false);
                }
            }.start();
        }


    }

    private void initImageView(String localImagePath) {
        // Set image

        imageView = findViewById(R.id.image);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(true);
            }
        });
        // try to resize image view to image size

        imageSize = getBitmapSize(localImagePath);

        // getBitmapSize gives a zero rect when the file is missing or unreadable, so this branch
        // reports a content error and leaves the view empty.
        if (imageSize.width() > 0 && imageSize.height() > 0) {

            // Only the scaled width and height of the returned frame are used, as the decode
            // target.
            Rect frameParams = positionViewInCenterOfRootView(imageView, imageSize.width(), imageSize.height());

            long maxMemory = Runtime.getRuntime().maxMemory();

            try {

                // Truncated to int for use as a BitmapFactory sample size.
                int scaleFactor = (int) MRGSImageUtils.getScaleFactor(imageSize.width(), imageSize.height(), frameParams.width(), frameParams.height());

                Bitmap bitmap;

                // When the heap limit is below a fixed threshold or the factor is at least 2,
                // decoding is subsampled. Otherwise the full bitmap is decoded and then scaled to
                // the frame.
                if (maxMemory < 68000000 || scaleFactor >= 2) {
                    bitmap = getScaledBitmap(localImagePath, scaleFactor);
                } else {
                    bitmap = getBitmap(localImagePath);

                    if (bitmap != null) {
                        bitmap = MRGSImageUtils.scaleBitmap(bitmap, frameParams.width(), frameParams.height());
                    }
                }

                if (bitmap != null) {
                    RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    // Radius in dp times density; at density 3.0 the corners get a 30 px radius.
                    round.setCornerRadius(ROUND_CORNER_RADIUS * getResources().getDisplayMetrics().density);
                    imageView.setImageDrawable(round);
                    // Static ads count as shown as soon as the image is set; video ads send the
                    // event from the timer or closeActivity.
                    if (!videoAd)
                        sendShowCampaignEvent(false);
                }
            } catch (OutOfMemoryError err) {
                // After an OutOfMemoryError the view stays empty and only a content error metric
                // is recorded.
                System.gc();
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }

        } else {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            MRGSLog.error("MRGSAdvertising: bitmap is null!!! " + localImagePath);
        }
    }

    /**
     * The parameter shadows the skipped field. Only the first call queues the request, with an
     * empty user agent when none is available, and records the campaign in history.
     */
    private void sendShowCampaignEvent(boolean skipped) {
        if (!showEventAlreadySent) {
            showEventAlreadySent = true;

            String userAgent = DeviceUtils.getUserAgent(MRGSAdvertisingActivity.this).orElse("");

            AdvertisingCompleteRequest request = AdvertisingCompleteRequest.createRequest(campaign.getId(), campaign.getSubId(), skipped, _payload, userAgent);
            MRGSTransferManager.addToSendingBuffer(request);

            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        }
    }

    private void initAudio() {
        _audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saves the starting music volume, which is restored on close even if the ad was never
        // muted.
        _volume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Changes the device-wide music stream, not just the player. The current volume is saved first
     * so unMuteAudio can restore it; flag 0 shows no volume UI.
     */
    private void muteAudio() {
        _muted = true;
        if (muteButton != null) {
            VectorDrawableCompat muteButtonDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
            muteButton.setImageDrawable(muteButtonDrawable);
        }
        if (_audioManager != null) {
            _volume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * Also called on every close. For static ads both the button and the audio manager are null,
     * so only the flag changes.
     */
    private void unMuteAudio() {
        _muted = false;
        if (muteButton != null) {
            VectorDrawableCompat muteButtonDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
            muteButton.setImageDrawable(muteButtonDrawable);
        }
        if (_audioManager != null) {
            _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the position before pausing so onResume can continue from it.
        if (videoView != null) {
            // Stop the video player
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs right after onCreate, which is what starts playback on first show.
        if (videoView != null) {
            // resume video
            if (stopPosition != 0)
                videoView.seekTo(stopPosition);

            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the skip timer is cancelled here.
        if (_timer != null) {
            _timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Bounds-only decode reads the dimensions without allocating pixels. Any failure, a null path
     * or a missing file yields a zero rect.
     */
    private Rect getBitmapSize(String path) {

        if (path != null) {
            File file = new File(path);

            if (file.exists()) {
                try {
                    // try get bounds for bitmap

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);

                    int width = options.outWidth;
                    int height = options.outHeight;

                    return new Rect(0, 0, width, height);

                } catch (Throwable e) {
                    // in this case rect zero size
                }
            }
        }

        return new Rect(0, 0, 0, 0);
    }

    /**
     * A sample size of 2 decodes about half the width and height. Any Throwable, OutOfMemoryError
     * included, returns null.
     */
    private Bitmap getScaledBitmap(String path, int sampleSize) {

        if (path != null) {
            File file = new File(path);

            if (file.exists()) {
                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;

                    // inPurgeable is applied only below Lollipop.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        options.inPurgeable = true;

                    return BitmapFactory.decodeFile(path, options);

                } catch (Throwable e) {
                    // No need handle errors
                }
            }
        }

        return null;
    }

    /**
     * Full-resolution decode. It returns null for a null path, a missing file, or a stream that
     * does not decode.
     */
    private Bitmap getBitmap(String path) {

        if (path != null) {

            File file = new File(path);

            if (file.exists()) {

                try {
                    // get a file input stream

                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));

                    return BitmapFactory.decodeStream(buf);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }

        return null;
    }

    /**
     * Ordinary close, with uncompleted false.
     */
    private void closeActivity(boolean clicked) {
        closeActivity(clicked, false);
    }

    /**
     * close activity
     */
    private void closeActivity(boolean clicked, boolean uncompleted) {

        // send broadcast
        Intent intent = new Intent(ACTION_CALLBACK);
        // Extras are built first, then the video show event, the link, volume restore, broadcast
        // and finish follow in that order.
        intent.putExtra(CLICKED, clicked);
        // Video closed by the button before completion: clicked false, skipped true, so SKIPPED is
        // true. After completion SKIPPED is false.
        intent.putExtra(SKIPPED, (!clicked) && (skipped));
        intent.putExtra(UNCOMPLETED, uncompleted);

        if (videoAd) {
            // Sends the event now unless the send timer already did, passing whether the video was
            // skipped.
            sendShowCampaignEvent(skipped);
        }

        if (clicked) {
            // The link opens in a viewer through ACTION_VIEW only when the campaign has one.
            if (_url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
            }

        }

        // Restores the music stream before leaving so a muted ad does not leave the device silent.
        unMuteAudio();

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // finish marks the activity as finishing, so the following onStop does not close it a
        // second time.
        finish();
    }

    @Override
    protected void onStop() {
        // Replaces the launch intent, dropping the campaign extras from getIntent.
        setIntent(new Intent());
        //Проверяем, завершается ли активити
        //Если да, то ничего не делаем
        if (!isFinishing()) {
            //Передаем в callback истину, что реклама не доиграна
            closeActivity(false, true);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Back does nothing until the close button is visible, and super is never called.
        if (closeButton.getVisibility() == View.VISIBLE)
            closeActivity(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout is redone only on API 26, the one level where lockScreenOrientation does not lock
        // orientation. The close button follows whichever media view is visible.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (videoView != null) {
                positionViewInCenterOfRootView(videoView, videoSize.width(), videoSize.height());
                positionMuteButtonInView(videoView, muteButton);
                if (videoView.getVisibility() == View.VISIBLE)
                    positionCloseButtonInView(videoView, closeButton);
            }

            if (imageView != null) {
                positionViewInCenterOfRootView(imageView, imageSize.width(), imageSize.height());
                if (imageView.getVisibility() == View.VISIBLE)
                    positionCloseButtonInView(imageView, closeButton);
            }
        }
    }

    /**
     * The size comes from a decoded frame; null when no frame is returned or the retriever throws.
     */
    private Rect getVideoSize(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            Bitmap bitmap = retriever.getFrameAtTime();

            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                return new Rect(0, 0, width, height);
            }
        } catch (Throwable e) {
            // no size available
        }

        return null;
    }

    /**
     * Full pixel size of the default display, used as the layout bounds for centring.
     */
    private Rect getRootViewRect() {

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        Rect rect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        MRGSLog.d("MRGSAdvertising root rect size: w - " + metrics.widthPixels + " h - " + metrics.heightPixels);

        return rect;
    }

    /**
     * densityDpi over 160: at 480 dpi, 30 dp gives 90 px.
     */
    private static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Scale is the smaller of (W − pad)/w and (H − pad)/h with a 60 dp pad, and it can enlarge
     * media too. Root 1080x1920 at density 3 gives pad 180; a 600x300 image scales by min(1.5,
     * 5.8) to 900x450, with margins 90 and 735.
     */
    private Rect positionViewInCenterOfRootView(View view, float width, float height) {

        MRGSLog.d("MRGSAdvertising positionViewInCenterOfRootView : w - "+width+" h - "+height);
        FrameLayout rootView = findViewById(R.id.root_layout);
        Rect rootRect = getRootViewRect();

        float density = getResources().getDisplayMetrics().density;

        int displaySize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CLOSE_BUTTON_SIZE_DP, getResources().getDisplayMetrics());
        float closeButtonSizePx = convertDpToPixel(CLOSE_BUTTON_SIZE_DP, this);

        float pad = 60 * density;

        float scale = Math.min((rootRect.width() - pad) / width, (rootRect.height() - pad) / height);

        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);

        Rect frame = new Rect(0, 0, newWidth, newHeight);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(newWidth, newHeight);
        frameParams.leftMargin = (rootRect.right - newWidth) / 2;
        frameParams.topMargin = (rootRect.bottom - newHeight) / 2;
        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);

        view.setLayoutParams(frameParams);

        // On API 28+ the margins are shifted by the display cutout once insets arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                    updatePosition(v, windowInsets);
                    return windowInsets;
                }
            });
        }

        return frame;
    }

    private void updatePosition(View v, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Adds the cutout's safe left and top insets once per view; the tag marks the view as
            // done so repeated inset dispatches do not add them again.
            if(windowInsets.getDisplayCutout() != null && v.getTag() == null) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                frameParams.leftMargin += windowInsets.getDisplayCutout().getSafeInsetLeft();
                frameParams.topMargin = frameParams.topMargin + windowInsets.getDisplayCutout().getSafeInsetTop();

                v.setTag(true);
                v.setLayoutParams(frameParams);
                v.requestLayout();
            }
        }
    }

    /**
     * Places the button outside the view's top-right corner. With the 900x450 example at 90,735
     * and a 90 px button, it sits at 990,645 and fills the right margin.
     */
    private void positionCloseButtonInView(View view, View button) {
        FrameLayout.LayoutParams viewFrame = (FrameLayout.LayoutParams) view.getLayoutParams();

        int closeButtonSize = (int) (getResources().getDisplayMetrics().density * CLOSE_BUTTON_SIZE_DP);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);

        buttonParams.leftMargin = viewFrame.leftMargin + viewFrame.width;
        buttonParams.topMargin = viewFrame.topMargin - closeButtonSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                    updatePosition(v, windowInsets);
                    return windowInsets;
                }
            });
        }

        MRGSLog.d("MRGSAdvertising buttonParasm : lmargin - " + buttonParams.leftMargin + " tmargin - " + buttonParams.topMargin);

        button.setLayoutParams(buttonParams);
    }

    /**
     * Places the button outside the view's top-left corner; in the same example that is 0,645.
     */
    private void positionMuteButtonInView(View view, View button) {
        FrameLayout.LayoutParams viewFrame = (FrameLayout.LayoutParams) view.getLayoutParams();

        int muteButtonSize = (int) (getResources().getDisplayMetrics().density * MUTE_BUTTON_SIZE_DP);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(muteButtonSize, muteButtonSize);

        buttonParams.leftMargin = viewFrame.leftMargin - muteButtonSize;
        buttonParams.topMargin = viewFrame.topMargin - muteButtonSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                    updatePosition(v, windowInsets);
                    return windowInsets;
                }
            });
        }

        button.setLayoutParams(buttonParams);
    }

    /**
     * Locks the current orientation. Landscape at rotation 0/180, or portrait at 90/270, means a
     * landscape-natural display and uses the first mapping. A portrait-natural phone at rotation
     * 90 falls to the second mapping and gets LANDSCAPE.
     */
    public void lockScreenOrientation() {

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            return;

        // set request orientation for activity.
        // Need smarth calculation for that.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowService.getDefaultDisplay().getRotation();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                || config.orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
        }
    }
}
