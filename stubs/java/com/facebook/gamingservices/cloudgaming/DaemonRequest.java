package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

/**
 * Stand-in for Facebook's cloud-gaming daemon request: only its callback type, through which a
 * cloud-gaming call answers with a GraphResponse.
 */
public final class DaemonRequest {

    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
