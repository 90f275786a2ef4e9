/*
 * Holds one confirmed subscription payment, with its values fixed at creation. Instances are made
 * only through newEvent, which checks its inputs before the constructor reads the product. toMap
 * lays the fields out under the attribution keys for AnalyticsImpl, and toString gives the same
 * data for the debug line logged before the event is sent.
 */
package games.my.mrgs.analytics.internal.events;

import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

/**
 * Event for recording a paid subscription the server confirmed.
 */
public class SubscriptionEvent extends AppsFlyerEvent {

    /**
     * The billing name given to newEvent, sent as subscription_method.
     */
    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final String currencyCode;
    /**
     * The product's price, or 0.0 for a test purchase, like purchases.
     */
    private final double revenue;
    /**
     * False for renewals and for anything the server did not mark as a new payment.
     */
    private final boolean initialPurchase;
    private final boolean testPurchase;

    private SubscriptionEvent(final String billingName, final String transactionId, final PaymentCheck.Product product,
                              final boolean initialPurchase, final boolean testPurchase) {
        this.method = billingName;
        this.transactionId = transactionId;
        // Id, currency and price are read from the product once, here; the map is built from these
        // fields, not from the product.
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
        // E.g. a product priced 4.99 reports 4.99, but with testPurchase true it reports 0.0.
        this.revenue = testPurchase ? 0.0 : product.getPrice();
        this.initialPurchase = initialPurchase;
        this.testPurchase = testPurchase;
    }

    /**
     * Create new event and return it.
     *
     * @param billingName       the billing name
     * @param transactionId     the transaction id
     * @param product           the product
     * @param isInitialPurchase whether this is the subscription's first payment
     * @param isTestPurchase    whether the payment was a test one
     * @return the subscription event
     * @throws IllegalArgumentException if billingName or transactionId is null or empty
     * @throws NullPointerException     if product is null
     */
    public static SubscriptionEvent newEvent(
            final String billingName,
            final String transactionId,
            final PaymentCheck.Product product,
            final boolean isInitialPurchase,
            final boolean isTestPurchase
    ) {
        // The checks run before the constructor, so a null product fails here with a
        // NullPointerException instead of inside product.getProductId().
        Preconditions.checkStringNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        return new SubscriptionEvent(billingName, transactionId, product, isInitialPurchase, isTestPurchase);
    }

    @Override
    public Map<String, Object> toMap() {
        // Sorted keys, as TrialEvent gives them.
        final Map<String, Object> paras = new TreeMap<>();
        paras.put("subscription_method", method);
        paras.put("af_subscription_id", subscriptionId);
        paras.put("af_currency", currencyCode);
        paras.put("af_revenue", revenue);
        paras.put("af_order_id", transactionId);
        paras.put("is_initial_purchase", initialPurchase);
        // Both flags are sent as booleans next to the revenue, which is already 0.0 for a test
        // purchase.
        paras.put("is_test_purchase", testPurchase);
        return paras;
    }

    @Override
    public String toString() {
        // AnalyticsImpl writes this text to the debug log before sending the event.
        return "SubscriptionEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                ", initialPurchase=" + initialPurchase +
                ", testPurchase=" + testPurchase +
                '}';
    }
}
