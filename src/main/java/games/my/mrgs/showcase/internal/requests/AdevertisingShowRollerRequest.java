/*
 * Builds a fire-and-forget request: the action goes into the GET parameters and the slider id into
 * the POST body.
 */
package games.my.mrgs.showcase.internal.requests;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;

/**
 * Tells the SDK's server that the slider was opened. No reply is awaited.
 */
public final class AdevertisingShowRollerRequest extends MRGSRequest {

    public static final String ACTION = "iuas_show_roller";

    static final String J_ROLLER_ID = "roller_id";

    private AdevertisingShowRollerRequest() {
        // The constructor is private, so requests are only built through createRequest and always
        // carry a roller id.
        mGet.put(MRGSDefine.J_ACTION, ACTION);
    }

    @NonNull
    public static AdevertisingShowRollerRequest createRequest(@NonNull String rollerId) {
        AdevertisingShowRollerRequest request = new AdevertisingShowRollerRequest();
        request.mPost.put(J_ROLLER_ID, rollerId);
        return request;
    }
}
