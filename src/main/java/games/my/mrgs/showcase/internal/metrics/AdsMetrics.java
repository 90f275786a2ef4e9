/*
 * Each public method logs a message and passes a fixed metric name to add. add records the name
 * only when MRGService has an app context.
 */
package games.my.mrgs.showcase.internal.metrics;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;

/**
 * Problems and the closing of the showcase, each logged and sent as a named metric through
 * MRGSMetrics. Before the service is started nothing is recorded.
 */
public final class AdsMetrics {

    /**
     * Every name starts with this prefix, so closing records "mrgs_showcase_closed".
     */
    static final String PREFIX = "mrgs_showcase_";

    static final String HASH_CHECKING_ERROR = PREFIX + "hash_checking_error";
    static final String LOCAL_HASH_CHECKING_ERROR = PREFIX + "local_hash_checking_error";
    static final String LINK_CHECKING_ERROR = PREFIX + "link_checking_error";
    static final String APP_WAS_CLOSED = PREFIX + "closed";

    private AdsMetrics() {
    }

    /**
     * A downloaded file of the campaign does not match its hash.
     */
    public static void hashCheckingError(String campaignId) {
        error(HASH_CHECKING_ERROR, "downloaded file of campaign " + campaignId + " does not match its hash");
    }

    /**
     * The cached file of the campaign does not match the hash the server gives for it.
     */
    public static void localHashCheckingError(String campaignId) {
        error(LOCAL_HASH_CHECKING_ERROR, "cached file of campaign " + campaignId + " does not match its hash");
    }

    /**
     * The campaign's store link could not be opened.
     */
    public static void linkCheckingError(String campaignId) {
        error(LINK_CHECKING_ERROR, "link of campaign " + campaignId + " cannot be opened");
    }

    /**
     * The user closed the showcase with this slider.
     */
    public static void appWasClosed(String rollerId) {
        // Closing is logged verbosely; only the error methods log through MRGSLog.error.
        MRGSLog.vp("MRGSShowcase: slider " + rollerId + " closed");
        add(APP_WAS_CLOSED);
    }

    private static void error(String name, String details) {
        MRGSLog.error("MRGSShowcase: " + details);
        add(name);
    }

    private static void add(String name) {
        // A null app context is taken to mean the service has not started.
        if (MRGService.getAppContext() == null) {
            MRGSLog.d("MRGSShowcase metric " + name + " not recorded: MRGService wasn't initialized");
            return;
        }
        MRGSMetrics.addMetric(name);
    }
}
