/*
 * Tracks one campaign's show and click events for its lifetime. The show call both records the
 * campaign in HistoryManager and sets the slider id used by later clicks. send fetches the user
 * agent asynchronously, then queues the request in MRGSTransferManager from the callback.
 */
package games.my.mrgs.showcase.internal.metrics;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.requests.CampaignEventRequest;

/**
 * The events of one campaign in an open showcase. The show is reported once: the campaign goes
 * into the watch history and the SDK's server gets a CampaignEventRequest. A click is reported to
 * the server under the slider the campaign was shown in.
 */
public class AdsEvents {

    private static final String TAG = "MRGSShowcase";

    private final Campaign campaign;
    /**
     * The slider of the show event, kept for the clicks that follow.
     */
    private String rollerId;
    private boolean showSent;

    public AdsEvents(@NonNull Campaign campaign) {
        this.campaign = campaign;
    }

    /**
     * The campaign came into view in the slider; later calls do nothing.
     */
    public void sendShowCampaignInSliderEvent(Context context, String rollerId) {
        // The slider id is updated before the once-only check. A later show call with another
        // slider changes the slider that clicks are sent under, but sends no new show.
        this.rollerId = rollerId;
        if (showSent) return;
        showSent = true;
        HistoryManager.getInstance().saveCampaign(rollerId, campaign.getId());
        send(context, CampaignEventRequest.EVENT_SHOW);
    }

    public void sendAdvertisingClicked(Context context) {
        // Before any show event, rollerId is null and the click is sent without a slider.
        send(context, CampaignEventRequest.EVENT_CLICK);
    }

    /**
     * Sent with the device's user agent once it is known.
     */
    private void send(Context context, final String event) {
        // Copied before the async call, so the request carries the slider current at call time.
        final String roller = rollerId;
        // Falls back to the service context when none is given.
        Context appContext = context != null ? context.getApplicationContext() : MRGService.getAppContext();
        DeviceUtils.getUserAgentAsync(appContext, userAgent -> {
            MRGSTransferManager.addToSendingBuffer(
                    CampaignEventRequest.createRequest(event, roller, campaign.getId(), userAgent));
            MRGSLog.vp(TAG + " " + event + " of campaign " + campaign.getId() + " in slider " + roller + " sent");
        });
    }
}
