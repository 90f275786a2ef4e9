/*
 * Keeps the current slider (RollerAds) in memory and in ShowcaseStorage, decides when to refresh
 * it, and drives image caching through CampaignLoader. loadContent either reuses cached data or
 * queues a request with MRGSTransferManager; the reply is fed to processContentCheck or
 * onRequestFailure, which prune outdated campaign files, store the new slider and start
 * preloading. CampaignLoader answers through onContentLoaded or onContentLoadingFailed, and
 * results reach LoadDelegates on the UI thread. New-content counts are measured against the last
 * shown slider, and showContent launches ShowcaseActivity with a local broadcast receiver waiting
 * for the close.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.TitleManager;
import games.my.mrgs.showcase.internal.data.storage.ShowcaseStorage;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.RollerAdsRequest;
import games.my.mrgs.showcase.internal.requests.RollerAdsTestRequest;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.showcase.internal.utils.FileUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.CampaignLoaderListener, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Local broadcast action the receiver registered by showContent waits for; on it the close
     * metric and OnShowListener fire.
     */
    public final static String ACTION_SHOW_COMPLETED = "games.my.mrgs.showcase.action.SHOW_COMPLETED";

    /**
     * Cached slider data older than 21,600,000 ms (six hours) is refetched by loadContentIfNeed.
     */
    private final static long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6);


    /**
     * Results arrive on the UI thread when they come from loader or request callbacks, but
     * directly on the caller's thread when loadContentIfNeed finds usable cached files.
     */
    public interface LoadDelegate {
        void onAdvertisingLoaded(RollerAds rollerAds);

        void onAdvertisingLoadingError();
    }

    private final CampaignLoader loader;
    private final ShowcaseStorage storage;
    private OnNewContentListener newContentListener;
    private OnShowListener showListener;

    private final Context context;
    private RollerAds rollerAds;
    /**
     * Notifications iterate over a copy of this list, so a delegate may add or remove delegates
     * from inside its callback.
     */
    private final List<LoadDelegate> loadDelegates = new ArrayList<>();

    private TitleManager titleManager;

    /**
     * Set when a positive new-content count is found while no listener is attached;
     * setNewContentListener replays that count once and clears the flag.
     */
    private boolean hasNewContent;

    public MRGSShowcaseImpl(Context context) {
        this.context = context;
        this.storage = new ShowcaseStorage(context);
        // The last loaded slider is read back here, so canShowContent and loadContentIfNeed can
        // work from cache before any request is made.
        storage.updateStorage();
        rollerAds = storage.readLastLoadedRollerAds();
        loader = new CampaignLoader(this);
    }

    /**
     * Takes storage and loader from the caller and, unlike the public constructor, does not call
     * updateStorage.
     */
    MRGSShowcaseImpl(Context context, ShowcaseStorage showcaseStorage, CampaignLoader loader) {
        this.context = context;
        this.storage = showcaseStorage;
        rollerAds = storage.readLastLoadedRollerAds();
        this.loader = loader;
    }

    public void addLoadDelegate(LoadDelegate loadDelegate) {
        loadDelegates.add(loadDelegate);
    }

    public void removeLoadDelegate(LoadDelegate loadDelegate) {
        loadDelegates.remove(loadDelegate);
    }

    /**
     * Returns null whenever MRGSRemoteConfig has no latest config.
     */
    public ShowcaseConfig getConfig() {
        MRGSConfig remoteConfig = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (remoteConfig != null) {
            return remoteConfig.getShowcaseConfig();
        }
        return null;
    }

    @Override
    public void setNewContentListener(OnNewContentListener listener) {
        newContentListener = listener;
        if (hasNewContent && newContentListener != null) {
            newContentListener.onNewContent(newContents);
            hasNewContent = false;
        }
    }

    @Override
    public void setShowListener(OnShowListener listener) {
        showListener = listener;
    }

    /**
     * Set while a load is in progress; a cache hit, processContentCheck or onRequestFailure clear
     * it, and until then loadContent returns at once.
     */
    private boolean isDownloadRun = false;
    private int newContents = 0;
    /**
     * True for a manual load; notifyHasNewContent then stays silent, including after the response
     * arrives.
     */
    private boolean isForceDownloading = false;
    /**
     * -1 means no test slider; showContent(int) sets it and clearLoadedData resets it.
     */
    private int testRollerAdsId = -1;

    public void loadContent(boolean isManual) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class).loadContent();

        // Example: with cached data, loadContent(false) goes to loadContentIfNeed, while
        // loadContent(true) or having no cached slider sends a fresh request.
        if (isDownloadRun) return;
        isDownloadRun = true;
        isForceDownloading = isManual;
        if (rollerAds != null && !isManual) {
            loadContentIfNeed(rollerAds);
        } else {
            loadContentForce();
        }
    }

    private void loadContentIfNeed(RollerAds rollerAds) {
        // Slider ids are strings, so the test id is compared as text: test id 42 against a cached
        // "41" forces a new request.
        if (testRollerAdsId > -1 && !String.valueOf(testRollerAdsId).equals(rollerAds.getId())) {
            loadContentForce();
            return;
        }

        long lastUpdate = storage.readTimestamp();
        // Example: data stored seven hours ago gives a difference above ADS_UPDATE_TIMEOUT and
        // triggers a refetch; data stored two hours ago keeps the cache.
        if (System.currentTimeMillis() - lastUpdate >= ADS_UPDATE_TIMEOUT) {
            loadContentForce();
            return;
        }

        MRGSLog.vp(TAG + " content already loaded");
        // No request will answer on this path, so the in-flight flag is cleared here.
        isDownloadRun = false;

        // With delegates waiting, usable files mean immediate success; otherwise files are
        // preloaded and success comes later through onContentLoaded.
        if (loadDelegates.size() > 0) {
            if (canShowContent()) {
                notifyLoadDelegateSuccess(rollerAds);
            } else {
                File cacheDir = AdsImageUtils.getCacheDir(context);
                loader.preLoadContent(rollerAds, cacheDir);
            }
        }
        notifyHasNewContent();
    }

    private void loadContentForce() {
        // The history of already shown adverts goes with either request.
        WatchHistory watchHistory = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts());
        if (testRollerAdsId > -1) {
            MRGSLog.vp(TAG + " loadContent with campaignId: " + testRollerAdsId);
            MRGSTransferManager.addToSendingBuffer(RollerAdsTestRequest.newRequest(testRollerAdsId, watchHistory));
        } else {
            MRGSLog.vp(TAG + " loadContent");
            // Загружаем данные по слайдеру
            DeviceUtils.getUserAgentAsync(context, userAgent -> {
                MRGSTransferManager.addToSendingBuffer(RollerAdsRequest.newRequest(userAgent, watchHistory));
            });
        }
    }


    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (context == null) return false;
        // True only when the loader reports content available, a slider is held and its files
        // exist in the cache directory.
        if (loader.isContentAvailable() && rollerAds != null) {
            if (loader.exists(rollerAds, AdsImageUtils.getCacheDir(context))) {
                return true;
            }
            // When the files are not all present, every campaign file of this slider is deleted
            // before returning false.
            deleteSliderResources(rollerAds);
        }

        return false;
    }

    @Override
    public void showContent() {
        MRGSLog.function();
        // The receiver is registered before the activity starts so the completion broadcast is not
        // missed; with no current activity the receiver stays registered and nothing is shown.
        registerReceiver();
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null) {
            showContent(activity);
        }

    }

    public void showContent(int rollerAdsId) {
        // The test id persists and steers later loadContent calls; this call itself does not load
        // anything.
        testRollerAdsId = rollerAdsId;
        showContent();
    }

    private void showContent(Activity activity) {
        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class).showContent();
        // Marks the current slider as shown; compareContent later measures new content against
        // this saved copy.
        storage.saveShowedRollerAds(rollerAds);
        ShowcaseActivity.start(activity);
    }

    @Override
    public void onContentLoaded(final String id) {
        MRGSLog.vp(TAG + " content loaded");
        // Ignored when no slider is held or the loader reports content unavailable.
        if (rollerAds == null || !loader.isContentAvailable()) return;

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegates.size() > 0) {
                    // Saving the slider as shown here resets the baseline for later new-content
                    // counts.
                    storage.saveShowedRollerAds(rollerAds);
                    notifyLoadDelegateSuccess(rollerAds);
                }
            }
        });
    }

    @Override
    public void onContentLoadingFailed(String id, FileLoader.LoadingStatus status) {
        MRGSLog.error(TAG + " can not load content " + status);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadDelegateError();
            }
        });
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast reaching this receiver ends with it unregistering itself, so each
            // showContent call yields at most one close notification.
            if (intent.getAction() != null && ACTION_SHOW_COMPLETED.equals(intent.getAction())) {
                if (rollerAds != null) {
                    AdsMetrics.appWasClosed(rollerAds.getId());
                }
                if (showListener != null) {
                    showListener.onShowFinished();
                }
            }
            unRegisterReceiver();
        }
    };

    private void registerReceiver() {
        if (context != null) {
            // Unregistering first keeps repeated showContent calls from registering the receiver
            // twice.
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(broadcastReceiver);
            IntentFilter intentFilter = new IntentFilter(ACTION_SHOW_COMPLETED);
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(broadcastReceiver);
        }
    }

    public void processContentCheck(MRGSMap response) {
        // isForceDownloading keeps the value loadContent set, so a manual load's response produces
        // no new-content notification.
        isDownloadRun = false;
        processSlider(RollerAds.fromMRGSMap(response));
        notifyHasNewContent();
    }

    private void processSlider(RollerAds rollerAds) {
        // Pruning must run before the field is replaced, because sliderComplete deletes files
        // through this.rollerAds, which still holds the previous slider here.
        clearCacheIfNeed(rollerAds, this.rollerAds);
        this.rollerAds = rollerAds;
        MRGSLog.vp(TAG + " processContent for slider id: " + rollerAds.getId());
        storage.saveLastLoadedRollerAds(rollerAds);
        if (context != null) {
            File cacheDir = AdsImageUtils.getCacheDir(context);
            loader.preLoadContent(rollerAds, cacheDir);
        }
    }


    private void clearCacheIfNeed(RollerAds newRollerAds, RollerAds previousRollerAds) {
        if (previousRollerAds == null) return;
        // A different slider id drops the stored slider and deletes all files of the old one.
        if (!previousRollerAds.getId().equals(newRollerAds.getId())) {
            storage.clearLastLoadedRollerAds();
            sliderComplete();
            return;
        }

        // Same slider: only campaigns missing from the new data lose their files. Example:
        // previous {a, b, c} and new {b, c, d} deletes a.
        Set<String> existingCampaigns = new HashSet<>();
        for (Campaign campaign : newRollerAds.getCampaigns()) {
            existingCampaigns.add(campaign.getId());
        }
        List<Campaign> campaignsToDelete = new ArrayList<>();
        for (Campaign campaign : previousRollerAds.getCampaigns()) {
            if (!existingCampaigns.contains(campaign.getId())) {
                campaignsToDelete.add(campaign);
            }
        }
        for (Campaign campaign : campaignsToDelete) {
            deleteCampaignResources(campaign);
        }
    }


    private void sliderComplete() {
        MRGSLog.function();
        if (rollerAds != null) {
            MRGSLog.vp(TAG + " sliderComplete id: " + rollerAds.getId());
            deleteSliderResources(rollerAds);
            rollerAds = null;
        }
    }

    private void deleteSliderResources(RollerAds rollerAds) {
        for (Campaign campaign : rollerAds.getCampaigns()) {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(Campaign campaign) {
        if (context != null) {
            File cacheDir = AdsImageUtils.getCacheDir(context);
            loader.removeContent(campaign, cacheDir);
        }
    }

    /**
     * Counts campaigns by recipient id, not campaign id, and duplicate recipients collapse in the
     * set. Example: new recipients {1, 2, 3} against a cached slider with the same id and
     * recipients {2, 3} give 1; a null cache or a different slider id counts all three.
     */
    int compareContent(RollerAds newRollerAds, RollerAds cachedRollerAds) {
        Set<Integer> newCampaigns = new HashSet<>();
        for (Campaign campaign : newRollerAds.getCampaigns()) {
            newCampaigns.add(campaign.getRecipientId());
        }

        if (cachedRollerAds == null) {
            return newCampaigns.size();
        }

        if (!newRollerAds.getId().equals(cachedRollerAds.getId())) {
            return newCampaigns.size();

        }

        Map<Integer, Campaign> existingCampaigns = new TreeMap<>();
        for (Campaign campaign : cachedRollerAds.getCampaigns()) {
            existingCampaigns.put(campaign.getRecipientId(), campaign);
        }

        int newContentCounts = 0;
        for (Integer recipientId : newCampaigns) {
            if (!existingCampaigns.containsKey(recipientId)) {
                newContentCounts++;
            }
        }
        return newContentCounts;
    }

    public void onRequestFailure(MRGSMap request, String message, MRGSMap response) {
        MRGSLog.vp(TAG + " onRequestFailure, cause: " + message);
        // Failure ends the in-flight load so loadContent can run again; delegates hear about it on
        // the UI thread.
        isDownloadRun = false;

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadDelegateError();
            }
        });

    }

    private void notifyHasNewContent() {
        // Skipped for manual loads and when no slider is held; the comparison uses the copy stored
        // as shown under the same slider id.
        if (isForceDownloading) return;
        if (rollerAds == null) return;
        RollerAds showedRollerAds = storage.readShowedRollerAds(rollerAds.getId());
        newContents = compareContent(rollerAds, showedRollerAds);

        if (newContents > 0) {
            // Delivered on the UI thread; with no listener yet, the count waits in newContents and
            // hasNewContent.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (newContentListener != null) {
                        newContentListener.onNewContent(newContents);
                    } else {
                        hasNewContent = true;
                    }
                }
            });
        }
    }

    /**
     * Only stored and returned by this class.
     */
    private boolean isDebugModeEnabled = false;

    public void setDebugModeEnabled(boolean isDebugModeEnabled) {
        this.isDebugModeEnabled = isDebugModeEnabled;
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }

    @Override
    public void clearLoadedData() {
        // Resets the test id, the in-memory slider and storage, then deletes the whole image cache
        // directory.
        testRollerAdsId = -1;
        rollerAds = null;
        storage.reset();
        clearCache();
    }

    @Override
    public void clearCache() {
        FileUtils.deleteDirectory(AdsImageUtils.getCacheDir(context));
    }

    private void notifyLoadDelegateSuccess(RollerAds rollerAds) {
        List<LoadDelegate> delegateList = new ArrayList<>(loadDelegates);
        for (LoadDelegate delegate : delegateList) {
            delegate.onAdvertisingLoaded(rollerAds);
        }
    }

    private void notifyLoadDelegateError() {
        List<LoadDelegate> delegateList = new ArrayList<>(loadDelegates);
        for (LoadDelegate delegate : delegateList) {
            delegate.onAdvertisingLoadingError();
        }
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        if (config.getShowcaseConfig() != null) {
            checkShowcaseImageTitle(config.getShowcaseConfig());
        }
    }

    public Bitmap getTitleBitmap() {
        // Null until a config with a visible header and an image URL has created a TitleManager.
        if (titleManager != null) {
           return titleManager.getTitleImage();
        }
        MRGSLog.d("Showcase Title Manager is null.");

        return null;
    }

    private void checkShowcaseImageTitle(ShowcaseConfig config) {
        boolean hasHeader = !config.shouldHideHeader();

        // Example: header shown and URL present creates a new TitleManager and starts its load; a
        // hidden header or null URL leaves any earlier manager in place.
        if (hasHeader && config.getImgUrl() != null) {
            titleManager = new TitleManager(config.getImgUrl());
            titleManager.loadTitleImageFile();
        } else {
            MRGSLog.d("Title Load not needed!!!");
        }
    }
}
