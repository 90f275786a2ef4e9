/*
 * Shows a static image ad in a dialog fragment. showAds attaches a fragment whose arguments carry
 * the campaign JSON and payload, and the constructor rebuilds the campaign from them.
 * onViewCreated loads the cached banner on a background thread; when it arrives, the fragment
 * sizes and shows it with a close button and the show event is sent, while an empty result is
 * reported as a content loading error. Taps open the campaign link only after the campaign's click
 * delay and at most once per resume, and closing dismisses the dialog and broadcasts the result
 * locally.
 */
package games.my.mrgs.advertising.internal.controllers;

import java.io.File;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class StaticAdsController {

    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    private String url;
    /**
     * Decoded banner, empty until the background load succeeds; it is used to size and display the
     * image view.
     */
    private Optional<BitmapDrawable> imageBanner = Optional.empty();
    private WeakReference<StaticAdsFragment> weakFragment;
    private MRGSAdvertisingCampaign campaign;
    /**
     * Wall-clock time in ms before which taps are ignored, e.g. getClickInSeconds 3 at
     * construction time T blocks taps until T + 3000.
     */
    private long disableClicksUntil;
    private boolean bannerClickEnabled;
    private CommonEventSender eventSender;

    /**
     * The fragment is shown with the class's simple name as its tag; a null or destroyed activity
     * skips the ad.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity != null && !activity.isDestroyed()) {
            FragmentManager fm = activity.getFragmentManager();
            StaticAdsFragment staticAdsFragment = new StaticAdsFragment();
            Bundle bundle = new Bundle();
            bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
            bundle.putString(PAYLOAD_KEY, payload);
            staticAdsFragment.setArguments(bundle);
            staticAdsFragment.show(fm, StaticAdsController.class.getSimpleName());
        }
    }

    /**
     * On a missing or unparsable campaign it closes as uncompleted and leaves campaign null, which
     * onViewCreated checks.
     */
    public StaticAdsController(StaticAdsFragment dialogFragment, Bundle args) {
        weakFragment = new WeakReference<>(dialogFragment);
        String campaignJson = args.getString(CAMPAIGN_KEY);
        if (campaignJson == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = args.getString(PAYLOAD_KEY);

        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignJson));
        if (campaign != null) {
            eventSender = new CommonEventSender(campaign, payload);
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.d("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    public void onViewCreated() {
        StaticAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null && campaign != null) {
            loadData();
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Closing is always allowed here; there is no countdown as in the playable ad.
     */
    public void onCloseButtonClick() {
        close(false);
    }

    public void onImageClick() {
        // Both conditions must hold: the delay has passed and onResume has re-enabled clicks; the
        // flag is cleared whether or not a handler was found.
        if (System.currentTimeMillis() >= disableClicksUntil && bannerClickEnabled) {
            openStoreLink();
            bannerClickEnabled = false;
        }
    }

    /**
     * bannerClickEnabled starts false, so taps do nothing until the first resume.
     */
    public void onResume() {
        bannerClickEnabled = true;
    }

    private void loadData() {
        StaticAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(dialogFragment.getActivity());
            String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(cacheDir, campaign);
            if (imagePath != null) {
                loadImageBannerFromPath(imagePath);
            }

            MRGSLog.d("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath);
        }
    }

    /**
     * Same loading steps as the playable ad's background task, but it waits 100 ms after decoding
     * before wrapping the bitmap; a null result becomes an empty Optional in the callback.
     */
    private Callable<BitmapDrawable> createLoadingImageTask(final String imagePath) {
        return () -> {
            StaticAdsFragment dialogFragment = weakFragment.get();
            Rect bitmapSize = MRGSImageUtils.getBitmapSize(imagePath);
            if (!bitmapSize.isEmpty() && dialogFragment != null && !dialogFragment.isDetached()) {
                int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                int screenHeight = MRGSDevice.getInstance().getScreenHeight();

                Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(imagePath, bitmapSize.width(),
                        bitmapSize.height(), screenWidth, screenHeight);

                if (bitmap != null) {
                    Thread.sleep(100);
                    return new BitmapDrawable(dialogFragment.getActivity().getResources(), bitmap);
                }
            }

            return null;
        };
    }

    private void loadImageBannerFromPath(final String imagePath) {
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(imagePath), imageBanner -> {
            if (imageBanner.isPresent()) {
                this.imageBanner = imageBanner;
                StaticAdsFragment dialogFragment = weakFragment.get();
                if (this.imageBanner.isPresent() && dialogFragment != null) {
                    // The image view is sized from the decoded bitmap's own dimensions before the
                    // drawable is set.
                    dialogFragment.positionImageView(this.imageBanner.get().getBitmap().getWidth(),
                            this.imageBanner.get().getBitmap().getHeight());
                    dialogFragment.showImageAdDrawable(this.imageBanner.get());
                    dialogFragment.showCloseButton();
                    if (eventSender != null) {
                        eventSender.onShow(dialogFragment.getActivity());
                    }
                }
            } else {
                // Also reached when the fragment was detached or gone during loading, since the
                // task returns null in those cases too.
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    /**
     * Unlike the playable ad, it only dismisses the dialog and broadcasts the result; it neither
     * sends a show event nor finishes the host activity.
     */
    private void close(boolean isUncompleted) {
        StaticAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            Intent sendBackIntent = new Intent("games.my.mrgs.advertising.callback");
            sendBackIntent.putExtra("games.my.mrgs.advertising.callback.skipped", false);
            sendBackIntent.putExtra("games.my.mrgs.advertising.callback.uncompleted", isUncompleted);
            LocalBroadcastManager.getInstance(dialogFragment.getActivity()).sendBroadcast(sendBackIntent);
        }
    }

    /**
     * Sends the click event first and then opens the URL with a plain ACTION_VIEW intent; if no
     * activity can handle it, the error is only logged.
     */
    private void openStoreLink() {
        StaticAdsFragment dialogFragment = weakFragment.get();
        if (dialogFragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                if (eventSender != null) {
                    eventSender.onClick(dialogFragment.getActivity());
                }
                dialogFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException exception) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }
}
