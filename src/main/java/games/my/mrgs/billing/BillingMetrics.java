/*
 * Records the steps of the purchase flow as named metrics. Each public method passes one fixed
 * name to the private log step. That step drops the event with a debug line when no app context is
 * set, and otherwise hands the name to MRGSMetrics. The class holds no state of its own, so the
 * steps may be logged in any order and any number of times.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;

/**
 * Steps of the purchase flow, each sent as a named metric through MRGSMetrics (stored and sent to
 * the server in batches by MetricsCenter). Before the service is started nothing is recorded.
 */
public final class BillingMetrics {

    /**
     * Every metric name is this prefix plus the step, e.g. PURCHASED is "mrgs_billing_purchased".
     */
    static final String PREFIX = "mrgs_billing_";

    static final String PURCHASING = PREFIX + "purchasing";
    static final String PURCHASED = PREFIX + "purchased";
    static final String CANCELED = PREFIX + "canceled";
    static final String FAILED = PREFIX + "failed";
    static final String PENDING = PREFIX + "pending";
    static final String RESTORED = PREFIX + "restored";
    static final String PRODUCTS_LOADING_FAILED = PREFIX + "products_loading_failed";
    static final String VALIDATION_STARTED = PREFIX + "validation_started";
    static final String VALIDATION_SUCCESS = PREFIX + "validation_success";
    static final String VALIDATION_INVALID = PREFIX + "validation_invalid";
    static final String VALIDATION_FAILED = PREFIX + "validation_failed";
    static final String CONSUMING_FAILED = PREFIX + "consuming_failed";

    private BillingMetrics() {
    }

    /**
     * The store's purchase screen is about to be shown.
     */
    public static void logPurchasingEvent() {
        log(PURCHASING);
    }

    /**
     * The store reported a purchase.
     */
    public static void logPurchasedEvent() {
        log(PURCHASED);
    }

    /**
     * The user cancelled the purchase.
     */
    public static void logCanceledEvent() {
        log(CANCELED);
    }

    /**
     * The store reported a failed purchase.
     */
    public static void logFailedEvent() {
        log(FAILED);
    }

    /**
     * The store reported a purchase waiting for payment.
     */
    public static void logPendingEvent() {
        log(PENDING);
    }

    /**
     * A restore of the purchases started.
     */
    public static void logRestoredEvent() {
        log(RESTORED);
    }

    /**
     * Records the products_loading_failed step, which reports a failed load of the product list.
     */
    public static void logProductsLoadingFailedEvent() {
        log(PRODUCTS_LOADING_FAILED);
    }

    /**
     * A purchase was sent to the server for validation.
     */
    public static void logStartValidationEvent() {
        log(VALIDATION_STARTED);
    }

    /**
     * The server accepted the purchase.
     */
    public static void logValidationSuccessEvent() {
        log(VALIDATION_SUCCESS);
    }

    /**
     * The server rejected the purchase.
     */
    public static void logValidationInvalidEvent() {
        log(VALIDATION_INVALID);
    }

    /**
     * The validation request did not reach the server.
     */
    public static void logValidationFailedEvent() {
        log(VALIDATION_FAILED);
    }

    /**
     * Consuming or acknowledging a validated purchase failed.
     */
    public static void logConsumingFailedEvent() {
        log(CONSUMING_FAILED);
    }

    private static void log(String name) {
        // The app context is the sign that the service was started. An event logged before the
        // start is lost, not queued for later; only the debug line below is left of it.
        if (MRGService.getAppContext() == null) {
            MRGSLog.d("MRGSBilling metric " + name + " not recorded: MRGService wasn't initialized");
            return;
        }
        // Each call of a public method reaches this line once, and nothing here merges repeated
        // events, so a step logged twice is added twice.
        MRGSMetrics.addMetric(name);
    }
}
