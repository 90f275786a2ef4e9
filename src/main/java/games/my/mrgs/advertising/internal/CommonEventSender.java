/*
 * Reports a shown image or playable campaign; there is one sender per shown campaign, holding its
 * payload. onShow reports the first show only, by way of the showSent flag. It queues the server
 * request, saves the campaign to history and calls the impression links. onClick calls the click
 * tracking links on every call. sendCompleteRequest and appContext are static, so a show path that
 * has a skip flag or a video position can use the same reporting.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;

/**
 * The events of a shown image or playable campaign. The show is reported once: the SDK's server
 * gets an AdvertisingCompleteRequest through the transfer manager, the campaign goes into the
 * shown history and its impression links are called. Clicks call the click tracking links.
 */
public class CommonEventSender {

    private final MRGSAdvertisingCampaign campaign;
    private final String payload;
    /**
     * Plain field without locking; the once-only rule holds for onShow calls made on one thread.
     */
    private boolean showSent;

    public CommonEventSender(MRGSAdvertisingCampaign campaign, String payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    /**
     * The campaign was seen; later calls do nothing.
     */
    public void onShow(Context context) {
        if (showSent) {
            return;
        }
        // Set before any reporting starts, so a second onShow returns even while the first report
        // is still waiting for the user agent.
        showSent = true;
        final Context appContext = appContext(context);
        // Always sent with skipped false and no video position: an image or playable show counts
        // as complete.
        sendCompleteRequest(appContext, campaign, payload, false, null);
        AdTrackingLinkManager.INSTANCE.track(appContext, campaign.getImpressionLinks());
    }

    public void onClick(Context context) {
        MRGSLog.vp("MRGSAdvertising click on campaign " + campaign.getId());
        AdTrackingLinkManager.INSTANCE.track(appContext(context), campaign.getClickTrackingLinks());
    }

    /**
     * Reports the show to the SDK's server, with the device's user agent once it is known, and
     * records the campaign as shown.
     *
     * @param videoPositionSeconds where the video was, or null for a campaign without one
     */
    static void sendCompleteRequest(Context context, MRGSAdvertisingCampaign campaign, String payload,
                                    boolean skipped, Long videoPositionSeconds) {
        // Saved to history right away, before the user agent is known. This way the campaign
        // already counts as shown while the request is still waiting.
        AdvertHistoryManager.getInstance().saveCampaign(campaign);
        DeviceUtils.getUserAgentAsync(context, userAgent -> {
            final AdvertisingCompleteRequest request = AdvertisingCompleteRequest.createRequest(
                    campaign.getId(), campaign.getSubId(), skipped, payload, userAgent);
            // The position is set only when a caller passes one; otherwise the request goes
            // without it.
            if (videoPositionSeconds != null) {
                request.setVideoPosition(videoPositionSeconds);
            }
            MRGSTransferManager.addToSendingBuffer(request);
            MRGSLog.vp("MRGSAdvertising show of campaign " + campaign.getId() + " sent, skipped: " + skipped);
        });
    }

    /**
     * The context given, or the service's when the caller has none (a fragment already detached).
     */
    static Context appContext(Context context) {
        // Either branch gives a context that is not an activity. It is null when the caller passed
        // null and the service has no context yet.
        return context != null ? context.getApplicationContext() : MRGService.getAppContext();
    }
}
