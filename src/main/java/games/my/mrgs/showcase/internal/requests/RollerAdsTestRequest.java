/*
 * Builds the request for one chosen slider. As in RollerAdsRequest, the action is fixed in the GET
 * part, and newRequest puts the numeric slider id and the watch history in POST.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

/**
 * Asks the SDK's server for one given slider, to test it. The reply has the form of the
 * RollerAdsRequest one and goes the same way.
 */
public final class RollerAdsTestRequest extends MRGSRequest {

    public static final String ACTION = "iuas_test_roller";

    static final String J_ROLLER_ID = "roller_id";

    private RollerAdsTestRequest() {
        mGet.put(MRGSDefine.J_ACTION, ACTION);
    }

    @NonNull
    public static RollerAdsTestRequest newRequest(int rollerAdsId, @NonNull WatchHistory watchHistory) {
        RollerAdsTestRequest request = new RollerAdsTestRequest();
        request.mPost.put(J_ROLLER_ID, rollerAdsId);
        // Reuses RollerAdsRequest's watch-history key, so both requests name the history alike; no
        // user agent is sent here.
        request.mPost.put(RollerAdsRequest.J_WATCH_HISTORY, watchHistory.toMRGSList());
        return request;
    }
}
