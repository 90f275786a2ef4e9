/*
 * Builds the slider fetch request. The private constructor sets the GET action, and newRequest
 * adds the user agent and the user's watch history to POST, so newRequest is the only way to
 * obtain one.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

/**
 * Asks the SDK's server for the slider to show. The server answers
 * {"action": ACTION, "response": {slider}}, which the showcase module hands to the showcase.
 */
public final class RollerAdsRequest extends MRGSRequest {

    public static final String ACTION = "iuas_check_roller";

    /**
     * J_WATCH_HISTORY is package-visible because RollerAdsTestRequest sends its history under the
     * same key.
     */
    static final String J_USER_AGENT = "user_agent";
    static final String J_WATCH_HISTORY = "watch_history";

    private RollerAdsRequest() {
        mGet.put(MRGSDefine.J_ACTION, ACTION);
    }

    /**
     * @param userAgent    the device's web user agent, empty when unknown
     * @param watchHistory the sliders and campaigns the user already watched
     */
    @NonNull
    public static RollerAdsRequest newRequest(String userAgent, @NonNull WatchHistory watchHistory) {
        RollerAdsRequest request = new RollerAdsRequest();
        // Null becomes an empty string, so the key is always present.
        request.mPost.put(J_USER_AGENT, userAgent == null ? "" : userAgent);
        request.mPost.put(J_WATCH_HISTORY, watchHistory.toMRGSList());
        return request;
    }
}
