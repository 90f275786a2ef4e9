/*
 * Runs a full-screen playable ad: a cached HTML page shown in a web view inside a fragment.
 * showAds packs the campaign as JSON, plus a payload, into a bundle and starts the hosting
 * activity, and the constructor rebuilds the campaign from that bundle. onViewCreated sets up the
 * web view, creates two countdown timers, loads an optional cached background image off the main
 * thread and then loads the cached page. When the page finishes loading, one timer counts down the
 * close-button delay and enables closing when it ends, while the other sends the show event after
 * a share of the skip time. onPause cancels both timers and onResume rebuilds them from the counts
 * saved on each tick; script in the page opens links through a JavaScript bridge. Every fragment
 * access goes through a weak reference and does nothing once the fragment has been collected.
 */
package games.my.mrgs.advertising.internal.controllers;

import java.io.File;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PlayableAdsController {

    /**
     * Bundle keys shared by showAds, which writes them, and the constructor, which reads them
     * back.
     */
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    private String url;
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;
    private MRGSAdvertisingCampaign campaign;
    private WeakReference<PlayableAdsFragment> weakFragment;
    private CommonEventSender eventSender;
    /**
     * Set true by onResume and false after a link opens, so at most one link opens per resume.
     */
    private boolean bannerClickEnabled;
    private int skipSeconds;
    /**
     * Whole seconds left on the close-button countdown, updated on each tick and used by onResume
     * to rebuild the timer.
     */
    private int secondsLeft;
    /**
     * Starts as the full delay before the show event and is then overwritten with the whole
     * seconds remaining on each tick, so a resumed timer continues from there.
     */
    private int sendingShowEventCountdown;
    /**
     * Stays false until the close-button timer finishes; the close button and back press are
     * ignored while it is false.
     */
    private boolean closeButtonEnabled;

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        // A null or destroyed activity silently skips the ad; campaign must be non-null because it
        // is serialized right away.
        if (activity != null && !activity.isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
            bundle.putString(PAYLOAD_KEY, payload);
            PlayableAdsActivity.start(activity, bundle);
        }
    }

    /**
     * weakFragment is assigned first because close reads it; if the JSON is missing or does not
     * parse, the ad closes as uncompleted and the other fields keep their defaults.
     */
    public PlayableAdsController(PlayableAdsFragment dialogFragment, Bundle args) {
        weakFragment = new WeakReference<>(dialogFragment);
        String campaignJson = args.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = args.getString(PAYLOAD_KEY);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if (campaign != null) {
            eventSender = new CommonEventSender(campaign, payload);
            skipSeconds = campaign.getSkipSeconds();
            // Delay before the show event is a share of the skip time, truncated to whole seconds,
            // e.g. skipSeconds 10 and getSendTime 0.35 give (int) 3.5 = 3 seconds.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
        }
    }

    public void onViewCreated() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            WebView webView = dialogFragment.getWebView();
            webView.setBackgroundColor(Color.BLACK);
            webView.setWebChromeClient(new ChromeClient());
            // The same bridge is registered under two names, so a page written for either name can
            // call openStoreUrl, onCTAClick or open.
            webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
            webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Starts at the full skip time, so a pause before the first tick resumes with the
            // whole delay.
            secondsLeft = skipSeconds;
            // The close timer is only created here and is started in onPageFinished, while the
            // show-event timer starts as soon as it is created.
            createCloseButtonTimer(skipSeconds);
            createSendShowEventTimer(sendingShowEventCountdown);
            loadBackground();
            showProgressBar();
            loadData();
            // The close button stays hidden until onPageFinished shows it.
            hideCloseButton();
        }
    }

    /**
     * Reuses an existing timer; the 16 ms interval gives roughly sixty ticks per second so the
     * progress ring animates smoothly.
     */
    private void createCloseButtonTimer(int countdownTime) {
        if (closeButtonTimer == null) {
            long msCountdownTime = TimeUnit.SECONDS.toMillis(countdownTime);
            closeButtonTimer = new CountDownTimer(msCountdownTime, 16) {
                @Override
                public void onTick(long msUntilFinished) {
                    setCloseButtonCountdown(msUntilFinished);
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
     * Unlike the close timer, this one is started on creation; calling start again later in
     * onPageFinished or onResume restarts it from the full length it was created with.
     */
    private void createSendShowEventTimer(int countdownTime) {
        long msCountdownTime = TimeUnit.SECONDS.toMillis(countdownTime);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(msCountdownTime, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long msUntilFinished) {
                    // Stores whole seconds left, e.g. 4300 ms remaining stores 4.
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(msUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (eventSender != null) {
                        // Uses the application context, so the event can still be sent when the
                        // fragment has already been released.
                        Context appContext = MRGService.getAppContext();
                        eventSender.onShow(appContext);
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
     * Resolves the cached playable page for the campaign and hands its local path to the fragment
     * to display.
     */
    private void loadData() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(dialogFragment.getActivity());
            String indexPath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(cacheDir, campaign);
            dialogFragment.showAdsFromFilePath(indexPath);
        }
    }

    /**
     * The background image is optional; a null path skips loading it but is still logged.
     */
    private void loadBackground() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            String imagePath = MRGSAdvertisingUtils.getPlayableAdsBackground(MRGSAdvertisingUtils.getCacheDir(dialogFragment.getActivity()), campaign);
            if (imagePath != null) {
                loadImageBannerFromPath(imagePath);
            }

            MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath);
        }
    }

    /**
     * Runs on a background thread; it reads only the image bounds first and returns null when the
     * size is empty or the fragment is gone or detached, otherwise it decodes a copy scaled
     * against the screen size.
     */
    private Callable<BitmapDrawable> createLoadingImageTask(final String imagePath) {
        return () -> {
            PlayableAdsFragment dialogFragment = weakFragment.get();
            Rect bitmapSize = MRGSImageUtils.getBitmapSize(imagePath);
            if (!bitmapSize.isEmpty() && dialogFragment != null && !dialogFragment.isDetached()) {
                int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                int screenHeight = MRGSDevice.getInstance().getScreenHeight();

                Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(imagePath, bitmapSize.width(),
                        bitmapSize.height(), screenWidth, screenHeight);

                if (bitmap != null) {
                    return new BitmapDrawable(dialogFragment.getActivity().getResources(), bitmap);
                }
            }

            return null;
        };
    }

    private void loadImageBannerFromPath(final String imagePath) {
        // The callback receives an Optional that is empty when the task returned null; the
        // background is shown only if an image came back and the fragment still exists.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(imagePath), imageBanner -> {
            if (imageBanner.isPresent()) {
                PlayableAdsFragment dialogFragment = weakFragment.get();
                if (imageBanner.isPresent() && dialogFragment != null) {
                    dialogFragment.showImageBackground(imageBanner.get());
                }
            }
        });
    }

    /**
     * Both timers are nulled after cancelling so that onResume rebuilds them from secondsLeft and
     * sendingShowEventCountdown.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    /**
     * Timers that still exist are left as they are, so on first display the close timer still
     * waits for onPageFinished.
     */
    public void onResume() {
        bannerClickEnabled = true;
        if (closeButtonTimer == null) {
            // Rebuilds from truncated seconds, e.g. 3.9 s left when paused resumes with a 3 s
            // countdown.
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Back follows the same rule as the close button and is ignored until the countdown has
     * finished.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Dismisses the fragment, sends the show event, broadcasts the result and finishes the host
     * activity; isUncompleted is true for a parse or page-load failure and false for a user close.
     */
    private void close(final boolean isUncompleted) {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            if (eventSender != null) {
                eventSender.onShow(dialogFragment.getActivity());
            }

            // Local broadcast, so only receivers registered in this process through
            // LocalBroadcastManager get the result.
            Intent sendBackIntent = new Intent("games.my.mrgs.advertising.callback");
            sendBackIntent.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            sendBackIntent.putExtra("games.my.mrgs.advertising.callback.uncompleted", isUncompleted);
            LocalBroadcastManager.getInstance(dialogFragment.getActivity()).sendBroadcast(sendBackIntent);
            dialogFragment.getActivity().finish();
        }

    }

    private void hideProgressBar() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.hideProgressBar();
        }
    }

    private void showProgressBar() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.showProgressBar();
        }
    }

    private void hideBackground() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.hideImageBackground();
        }
    }

    /**
     * Example: skipSeconds 5 and 3200 ms left give remainingSeconds 3, label "4" (the +1 keeps the
     * last second from reading 0), percentRemaining 64 and progress 36, so the ring fills from 0
     * toward 100.
     */
    private void setCloseButtonCountdown(long msUntilFinished) {
        long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(msUntilFinished);
        secondsLeft = (int) remainingSeconds;
        // Share of the skip time still remaining, in percent
        int percentRemaining = (int) (1f * msUntilFinished / TimeUnit.SECONDS.toMillis(skipSeconds) * 100);
        // Cleared on every tick so closing stays blocked until onFinish sets it.
        closeButtonEnabled = false;
        setCloseButtonText("" + (remainingSeconds + 1));
        setCloseButtonProgress(100 - percentRemaining);
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int percents) {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.setCloseButtonProgress(percents);
        }
    }

    /**
     * Called from the timer's onFinish; it enables closing and switches the button to its final
     * look.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.hideCloseButton();
        }
    }

    /**
     * Ignored unless bannerClickEnabled; the click event is sent before launching, and the
     * browsable category with cleared component and selector lets the system choose the handler
     * from the URI alone.
     */
    private void openStoreLink(String url) {
        PlayableAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null && bannerClickEnabled) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                if (eventSender != null) {
                    eventSender.onClick(dialogFragment.getActivity());
                }
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                viewIntent.setComponent(null);
                viewIntent.setSelector(null);
                dialogFragment.startActivity(viewIntent);
                // Only reached when startActivity succeeds; if no handler is found, the flag stays
                // true and a later call can retry.
                bannerClickEnabled = false;
            } catch (ActivityNotFoundException exception) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * Forwards web page console output to the log and keeps the default handling.
     */
    private static class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MRGSLog.vp("PlayableAdsController WebView Console: " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class PlayableAdsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Page is ready: the loading UI is swapped for the close button and both timers are
         * started, which restarts the show-event countdown from its full length.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
            hideBackground();
            showCloseButton();
            if (closeButtonTimer != null) {
                closeButtonTimer.start();
            }
            if (sendCampaignShowEventTimer != null) {
                sendCampaignShowEventTimer.start();
            }
        }

        /**
         * A load error is reported as a content loading error for the campaign and the ad closes
         * as uncompleted.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }

    }

    /**
     * Methods called from page script; the first two open the campaign link, while open uses a URL
     * given by the page and ignores an empty one.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void open(String url) {
            MRGSLog.d("JavaScriptInterface open with url" + url);
            if (MRGSStringUtils.isNotEmpty(url)) {
                openStoreLink(url);
            }
        }
    }

}
