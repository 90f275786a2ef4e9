/*
 * Builds the request that reports one slider campaign event. The private constructor fixes the GET
 * action, and createRequest fills the POST fields, so a caller can only get a fully filled request
 * through the factory.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Tells the SDK's server that a campaign of the slider was shown ("show") or clicked ("click").
 * No reply is awaited.
 */
public final class CampaignEventRequest extends MRGSRequest {

    public static final String ACTION = "iuas_roller_campaign_event";

    public static final String EVENT_SHOW = "show";
    public static final String EVENT_CLICK = "click";

    static final String J_ROLLER_ID = "roller_id";
    static final String J_CAMPAIGN_ID = "campaign_id";
    static final String J_EVENT = "event";
    static final String J_USER_AGENT = "user_agent";

    /**
     * Private, so every instance comes from createRequest. The action goes in the GET part and the
     * event data in POST.
     */
    private CampaignEventRequest() {
        mGet.put(MRGSDefine.J_ACTION, ACTION);
    }

    /**
     * @param event     EVENT_SHOW or EVENT_CLICK
     * @param userAgent the device's web user agent, empty when unknown
     */
    @NonNull
    public static CampaignEventRequest createRequest(@NonNull String event, String rollerId,
                                                     @NonNull String campaignId, String userAgent) {
        CampaignEventRequest request = new CampaignEventRequest();
        request.mPost.put(J_EVENT, event);
        // A null roller id or a null user agent is sent as an empty string rather than left out,
        // so the server always sees all four keys.
        request.mPost.put(J_ROLLER_ID, rollerId == null ? "" : rollerId);
        request.mPost.put(J_CAMPAIGN_ID, campaignId);
        request.mPost.put(J_USER_AGENT, userAgent == null ? "" : userAgent);
        return request;
    }
}
