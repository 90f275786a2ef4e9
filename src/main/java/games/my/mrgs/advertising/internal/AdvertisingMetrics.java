/*
 * Turns each own-ad problem into an error log line plus one metric under a fixed name. Link and
 * content errors use names built from PREFIX. Tracking errors use a name from MRGSDefine. While
 * MRGService has no app context the error is still logged, but the metric is dropped.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;

/**
 * Problems of the own ads, each logged and sent as a named metric through MRGSMetrics (stored and
 * sent to the server in batches by MetricsCenter). Before the service is started nothing is
 * recorded.
 */
public final class AdvertisingMetrics {

    static final String PREFIX = "mrgs_advertising_";

    /**
     * Concatenates to "mrgs_advertising_link_checking_error"; the content loading name follows the
     * same pattern.
     */
    static final String LINK_CHECKING_ERROR = PREFIX + "link_checking_error";
    static final String CONTENT_LOADING_ERROR = PREFIX + "content_loading_error";

    private AdvertisingMetrics() {
    }

    /**
     * The campaign's link is not a valid web URL, so the campaign is not loaded.
     */
    public static void linkCheckingError(String campaignId) {
        log(LINK_CHECKING_ERROR, "campaign " + campaignId + " has an invalid link");
    }

    /**
     * The campaign's files could not be loaded, or its content could not be shown.
     */
    public static void contentLoadingError(String campaignId) {
        log(CONTENT_LOADING_ERROR, "content of campaign " + campaignId + " could not be loaded");
    }

    /**
     * A tracking link of a campaign kept failing and was given up.
     */
    static void trackingLinkError(String link) {
        log(MRGSDefine.ADVERTISING_TRACKING_ERROR_EVENT_NAME, "tracking link given up: " + link);
    }

    private static void log(String name, String details) {
        MRGSLog.error("MRGSAdvertising: " + details);
        // A null app context is the sign that the service was not started; recording without it
        // would have nowhere to go.
        if (MRGService.getAppContext() == null) {
            MRGSLog.d("MRGSAdvertising metric " + name + " not recorded: MRGService wasn't initialized");
            return;
        }
        // Only the metric name is recorded; the campaign id or link appears in the log line alone.
        MRGSMetrics.addMetric(name);
    }
}
