/*
 * Drives one ad slot through load, show and close. State is shared in three places: the loading
 * flag, campaign (loaded or loading) and shownCampaign (on screen). loadContent sends a request
 * unless a cached campaign can already be shown. The reply goes through processContentCheck, which
 * filters it and starts the file load, and the loader's delegate ends the load. show checks the
 * activity and the cache, marks the campaign as shown and registers the close receiver before
 * handing off. The receiver then clears the state, deletes the files and reports the result. The
 * expected order is loadContent, wait for onAdvertisingLoaded, then showContent.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.CheckCampaignRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.List;

/**
 * One own full-screen ad. loadContent sends the iuas_check_campaign action; the advertising
 * module hands the reply back through processContentCheck (or onLoadingError), and the campaign's
 * files are then loaded into the cache by MRGSAdvertisingLoader. showContent hands the campaign
 * to its type's controller (VideoAdsController, StaticAdsController, PlayableAdsController), which
 * calls its tracking links and completes it at the server; the close comes back as the local
 * broadcast MRGSAdvertisingActivity.ACTION_CALLBACK.
 * A shown campaign's files are removed once it is closed, and the shown history keeps it from
 * being loaded again. Delegates are called on the main thread; the loader is only used there.
 */
final class MRGSAdvertImpl implements MRGSAdvert {

    private static final String TAG = "MRGSAdvertising";

    /**
     * The key of the campaign in the "response" object of the iuas_check_campaign reply.
     */
    static final String J_CAMPAIGN = "campaign";

    private final Context context;
    private final boolean videoOnly;
    private final int advertisingId;
    private final MRGSAdvertisingLoader loader;

    private volatile LoadDelegate loadDelegate;
    private volatile ShowDelegate showDelegate;

    /**
     * Guarded by this object's monitor. loadContent sets it; every end of a load clears it: a
     * cached campaign, a loading error, files loaded or files failed.
     */
    private boolean loading;
    /**
     * The loaded (or loading) campaign, set and cleared on the main thread.
     */
    private volatile MRGSAdvertisingCampaign campaign;
    /**
     * The campaign on screen, from showContent until its close broadcast.
     */
    private volatile MRGSAdvertisingCampaign shownCampaign;
    /**
     * Lets unregisterShowReceiver skip the call when nothing was registered, for example when
     * there was no context at show time.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver showReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered first, so only the first close broadcast of a show is handled.
            unregisterShowReceiver();
            final boolean clicked = intent.getBooleanExtra(MRGSAdvertisingActivity.CLICKED, false);
            final boolean skipped = intent.getBooleanExtra(MRGSAdvertisingActivity.SKIPPED, false);
            final boolean uncompleted = intent.getBooleanExtra(MRGSAdvertisingActivity.UNCOMPLETED, false);
            MRGSLog.d(TAG + " ad closed, clicked: " + clicked + " skipped: " + skipped + " uncompleted: " + uncompleted);
            // Success means neither skipped nor uncompleted; a click does not change it. Trace:
            // clicked and closed normally gives true, skipped gives false.
            onShowFinished(!skipped && !uncompleted);
        }
    };

    /**
     * @param context       the application context
     * @param videoOnly     true when only video campaigns are asked for and accepted
     * @param advertisingId this ad's index in the advertising module, sent with its requests
     */
    MRGSAdvertImpl(Context context, boolean videoOnly, int advertisingId) {
        // A null context is allowed; appContext() then falls back to the service's context on each
        // call.
        this.context = context != null ? context.getApplicationContext() : null;
        this.videoOnly = videoOnly;
        this.advertisingId = advertisingId;
        this.loader = new MRGSAdvertisingLoader(new MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate() {
            @Override
            public void onContentLoaded() {
                onCampaignLoaded();
            }

            @Override
            public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
                onCampaignLoadingFailed(status);
            }
        });
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();
        // Check and set happen under one lock, so two threads calling at once send a single
        // request.
        synchronized (this) {
            if (loading) {
                MRGSLog.d(TAG + " loadContent: a load is already running");
                return;
            }
            loading = true;
        }
        MRGSThreadUtil.runOnUiThread(() -> {
            // When a campaign is loaded and its files are in the cache, loaded is reported again
            // without a new request.
            if (canShowContent()) {
                MRGSLog.d(TAG + " loadContent: campaign " + campaign.getId() + " is already loaded");
                setLoading(false);
                notifyLoaded();
                return;
            }
            // The ids of campaigns already shown are sent with the request.
            final List<String> shown = AdvertHistoryManager.getInstance().getShownCampaigns();
            // The request is queued only once the user agent is known. loading stays true until
            // the reply comes back through processContentCheck or onLoadingError.
            DeviceUtils.getUserAgentAsync(appContext(), userAgent -> {
                MRGSLog.vp(TAG + " asks for a campaign, ad " + advertisingId + (videoOnly ? " (video only)" : ""));
                MRGSTransferManager.addToSendingBuffer(
                        CheckCampaignRequest.create(advertisingId, videoOnly, userAgent, shown));
            });
        });
    }

    @Override
    public boolean canShowContent() {
        final MRGSAdvertisingCampaign current = campaign;
        final Context appContext = appContext();
        // False while a campaign is on screen, so one ad cannot be shown twice at once.
        if (current == null || appContext == null || shownCampaign != null) {
            return false;
        }
        // Both the loader's state and the files in the cache folder must be present. Files removed
        // from the cache make this false even with a campaign set.
        return loader.isContentAvailable()
                && loader.exists(MRGSAdvertisingUtils.getCacheDir(appContext), current);
    }

    @Override
    public void showContent() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();
        MRGSThreadUtil.runOnUiThread(this::show);
    }

    private void show() {
        final MRGService service = MRGService.getInstance();
        final Activity activity = service != null ? service.getCurrentActivity() : null;
        // Without a live activity the ShowDelegate gets a failure at once, and no state is
        // changed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            MRGSLog.error(TAG + " showContent: no activity to show the ad over");
            notifyFinished(false);
            return;
        }
        if (!canShowContent()) {
            MRGSLog.error(TAG + " showContent: no loaded campaign to show");
            notifyFinished(false);
            return;
        }
        final MRGSAdvertisingCampaign current = campaign;
        final String payload = current.getServerPayload();
        // Marked as shown and the receiver registered before the controller runs, so a close sent
        // during showAds is already caught.
        shownCampaign = current;
        registerShowReceiver();
        MRGSLog.d(TAG + " shows campaign " + current.getId() + " (" + current.getType() + ")");
        try {
            switch (current.getType()) {
                case VIDEO:
                    VideoAdsController.showAds(activity, current, payload);
                    break;
                case STATIC:
                    StaticAdsController.showAds(activity, current, payload);
                    break;
                case PLAYABLE:
                    PlayableAdsController.showAds(activity, current, payload);
                    break;
            }
        } catch (RuntimeException e) {
            MRGSLog.error(TAG + " can not show campaign " + current.getId(), e);
            unregisterShowReceiver();
            shownCampaign = null;
            notifyFinished(false);
        }
    }

    /**
     * The iuas_check_campaign reply's "response" object, from the advertising module (on the
     * transfer manager's thread). It holds the campaign under "campaign"; an empty or missing one
     * means there is nothing to show.
     */
    void processContentCheck(MRGSMap response) {
        final Object body = response == null ? null : response.get(J_CAMPAIGN);
        // Trace: a reply with no "campaign" key, a value that is not a map, or an empty map all
        // end as a loading error.
        if (!(body instanceof MRGSMap) || ((MRGSMap) body).isEmpty()) {
            MRGSLog.d(TAG + " the server has no campaign for ad " + advertisingId);
            onLoadingError();
            return;
        }
        final MRGSAdvertisingCampaign received = MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) body);
        if (received == null || MRGSStringUtils.isEmpty(received.getId())) {
            MRGSLog.error(TAG + " the campaign in the reply can not be read: " + body);
            onLoadingError();
            return;
        }
        // The checks run in order: readable, type allowed, not shown before, has a link. Each
        // failure ends the load through onLoadingError before campaign is set.
        if (videoOnly && received.getType() != MRGSAdvertisingCampaign.ContentType.VIDEO) {
            MRGSLog.error(TAG + " campaign " + received.getId() + " is " + received.getType() + ", this ad takes video only");
            onLoadingError();
            return;
        }
        if (AdvertHistoryManager.getInstance().isShown(received)) {
            MRGSLog.d(TAG + " campaign " + received.getId() + " was already shown");
            onLoadingError();
            return;
        }
        // An empty link is counted as a link checking error here, before any file is requested.
        if (MRGSStringUtils.isEmpty(received.getLink())) {
            AdvertisingMetrics.linkCheckingError(received.getId());
            onLoadingError();
            return;
        }
        // campaign is assigned and the loader started on the main thread only, like every other
        // use of the loader.
        MRGSThreadUtil.runOnUiThread(() -> {
            final Context appContext = appContext();
            if (appContext == null) {
                onLoadingError();
                return;
            }
            MRGSLog.d(TAG + " loads campaign " + received.getId() + " (" + received.getType() + ")");
            // Set before the files load, so onCampaignLoadingFailed can name and clear it.
            campaign = received;
            loader.loadContent(received, MRGSAdvertisingUtils.getCacheDir(appContext));
        });
    }

    /**
     * The campaign check failed, or gave nothing this ad can use.
     */
    void onLoadingError() {
        // The flag can be cleared from any thread; the delegate is always called on the main
        // thread.
        setLoading(false);
        MRGSThreadUtil.runOnUiThread(this::notifyLoadingError);
    }

    private void onCampaignLoaded() {
        setLoading(false);
        final MRGSAdvertisingCampaign current = campaign;
        MRGSLog.d(TAG + " campaign " + (current != null ? current.getId() : null) + " loaded");
        MRGSThreadUtil.runOnUiThread(this::notifyLoaded);
    }

    private void onCampaignLoadingFailed(FileLoader.LoadingStatus status) {
        setLoading(false);
        final MRGSAdvertisingCampaign failed = campaign;
        // Cleared so canShowContent stays false and the next loadContent asks the server again.
        campaign = null;
        if (failed != null) {
            MRGSLog.error(TAG + " campaign " + failed.getId() + " can not be loaded: " + status);
            // An invalid link was already reported by the loader.
            if (status != FileLoader.LoadingStatus.INVALID_LINK) {
                AdvertisingMetrics.contentLoadingError(failed.getId());
            }
        }
        MRGSThreadUtil.runOnUiThread(this::notifyLoadingError);
    }

    /**
     * The shown ad was closed: its files are removed, as the history keeps it from coming back.
     */
    private void onShowFinished(boolean success) {
        final MRGSAdvertisingCampaign shown = shownCampaign;
        shownCampaign = null;
        if (shown != null) {
            // Only cleared when it is the campaign that was shown. A newer campaign loaded during
            // the show stays loaded.
            if (campaign == shown) {
                campaign = null;
            }
            final Context appContext = appContext();
            if (appContext != null) {
                // Removed after the close, since the history keeps this campaign from being
                // requested again.
                loader.removeContent(shown, MRGSAdvertisingUtils.getCacheDir(appContext));
            }
        }
        notifyFinished(success);
    }

    private void registerShowReceiver() {
        final Context appContext = appContext();
        if (appContext == null) {
            return;
        }
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(appContext);
        // Unregistered first, so a repeated show does not get the close twice.
        manager.unregisterReceiver(showReceiver);
        manager.registerReceiver(showReceiver, new IntentFilter(MRGSAdvertisingActivity.ACTION_CALLBACK));
        receiverRegistered = true;
    }

    private void unregisterShowReceiver() {
        final Context appContext = appContext();
        if (appContext != null && receiverRegistered) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(showReceiver);
        }
        receiverRegistered = false;
    }

    private void notifyLoaded() {
        final LoadDelegate delegate = loadDelegate;
        if (delegate != null) {
            delegate.onAdvertisingLoaded();
        }
    }

    private void notifyLoadingError() {
        final LoadDelegate delegate = loadDelegate;
        if (delegate != null) {
            delegate.onAdvertisingLoadingError();
        }
    }

    private void notifyFinished(boolean success) {
        final ShowDelegate delegate = showDelegate;
        if (delegate != null) {
            delegate.onAdvertisingFinished(success);
        }
    }

    /**
     * Uses the same monitor as the block in loadContent, so the flag is only read and written
     * under one lock.
     */
    private synchronized void setLoading(boolean value) {
        loading = value;
    }

    private Context appContext() {
        // The fallback is read on every call, so an ad created before the service had a context
        // works once it has one.
        return context != null ? context : MRGService.getAppContext();
    }
}
