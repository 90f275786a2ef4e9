/*
 * Builds the completion request. The private constructor fixes the action in the GET parameters,
 * createRequest fills the POST body, and setVideoPosition optionally adds the playback position,
 * returning the same request for chaining. Optional fields are left out rather than sent as null,
 * except the user agent, which is always present.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Tells the SDK's server that a campaign was shown. No reply is awaited.
 */
public final class AdvertisingCompleteRequest extends MRGSRequest {

    public static final String ACTION = "iuas_complete_campaign";

    /**
     * POST body keys filled in by createRequest and setVideoPosition.
     */
    static final String J_CAMPAIGN_ID = "campaign_id";
    static final String J_SUB_ID = "sub_id";
    static final String J_SKIPPED = "skipped";
    static final String J_PAYLOAD = "payload";
    static final String J_USER_AGENT = "user_agent";
    static final String J_VIDEO_POSITION = "video_position";

    private AdvertisingCompleteRequest() {
        // ACTION is set here, before any field, so every instance carries it.
        mGet.put(MRGSDefine.J_ACTION, ACTION);
    }

    /**
     * @param campaignId the shown campaign
     * @param subId      its sub id, left out when null
     * @param skipped    true when the user closed a video before it ended
     * @param payload    the campaign's server payload, sent back as it came; left out when null
     * @param userAgent  the device's web user agent
     */
    public static AdvertisingCompleteRequest createRequest(String campaignId, String subId, boolean skipped, String payload, String userAgent) {
        final AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put(J_CAMPAIGN_ID, campaignId);
        if (subId != null) {
            request.mPost.put(J_SUB_ID, subId);
        }
        request.mPost.put(J_SKIPPED, skipped);
        if (payload != null) {
            request.mPost.put(J_PAYLOAD, payload);
        }
        // A null user agent is sent as an empty string, so this key is always in the body.
        request.mPost.put(J_USER_AGENT, userAgent == null ? "" : userAgent);
        return request;
    }

    /**
     * Where a video was when the show was counted, in whole seconds.
     */
    public AdvertisingCompleteRequest setVideoPosition(long seconds) {
        // createRequest never sets this, so without this call the body has no video_position key.
        mPost.put(J_VIDEO_POSITION, seconds);
        return this;
    }
}
