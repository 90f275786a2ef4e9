/*
 * Builds the campaign request. ACTION goes into the GET parameters. The user agent, the video-only
 * flag and the list of shown campaigns go into the POST body. Two sending parameters mark the
 * request and carry the ad's index; they are kept apart from the POST body.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSList;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;

import java.util.List;

/**
 * Asks the SDK's server for a campaign to show in one ad. The reply goes to the advertising
 * module, which finds the ad again by the "advertisingid" of the sending params; "cross_promo"
 * marks the request as one of the module's own.
 */
public final class CheckCampaignRequest extends MRGSRequest {

    public static final String ACTION = "iuas_check_campaign";

    static final String J_USER_AGENT = "user_agent";
    static final String J_VIDEO_ONLY = "video_only";
    static final String J_SHOWN_CAMPAIGNS = "shown_campaigns";

    /**
     * Keys of the sending parameters; these are never put into mPost.
     */
    static final String SP_CROSS_PROMO = "cross_promo";
    static final String SP_ADVERTISING_ID = "advertisingid";

    private CheckCampaignRequest() {
        mGet.put(MRGSDefine.J_ACTION, ACTION);
    }

    /**
     * @param advertisingId  the ad's index in the module
     * @param videoOnly      true when only a video campaign can be used
     * @param userAgent      the device's web user agent, empty when unknown
     * @param shownCampaigns campaigns already shown on this device, not to be offered again
     */
    public static CheckCampaignRequest create(int advertisingId, boolean videoOnly, String userAgent, List<String> shownCampaigns) {
        final CheckCampaignRequest request = new CheckCampaignRequest();
        // A null user agent becomes an empty string, so the key is always present.
        request.mPost.put(J_USER_AGENT, userAgent == null ? "" : userAgent);
        request.mPost.put(J_VIDEO_ONLY, videoOnly);
        // A null shownCampaigns still sends an empty list under the key; the key is never missing.
        final MRGSList shown = new MRGSList();
        if (shownCampaigns != null) {
            shown.addAll(shownCampaigns);
        }
        request.mPost.put(J_SHOWN_CAMPAIGNS, shown);
        request.mSendingParams.put(SP_CROSS_PROMO, true);
        request.mSendingParams.put(SP_ADVERTISING_ID, advertisingId);
        return request;
    }
}
