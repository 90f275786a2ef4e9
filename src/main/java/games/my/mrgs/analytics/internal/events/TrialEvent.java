package games.my.mrgs.analytics.internal.events;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.Map;
import java.util.TreeMap;

/**
 * Event for recording trial payments.
 */
public class TrialEvent extends AppsFlyerEvent {

    /**
     * Read from the legacy post params map under this key and stored as the trial method.
     */
    private static final String J_BILLING = "billing";

    // product
    private static final String J_PRODUCT = "product";
    /**
     * Looked up inside the nested product map, not the top-level post params.
     */
    private static final String J_SUBSCRIPTION_ID = "productIdentifier";
    /**
     * Although keyed as a locale identifier, the value read here is stored and reported as the
     * currency code.
     */
    private static final String J_CURRENCY = "localeIdentifier";

    private static final String J_TRANSACTION_ID = "transactionId";

    /**
     * All fields are final, so an event is immutable once built by either factory.
     */
    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final String currencyCode;
    /**
     * Trials carry no charge, so both constructors fix revenue at zero and it is reported as zero.
     */
    private final float revenue;

    /**
     * Instantiates a new Trial event.
     *
     * @param postParams post params
     */
    @Deprecated
    private TrialEvent(@SuppressWarnings("rawtypes") final MRGSMap postParams) {
        // Each key missing from the map falls back to an empty string rather than null, so fields
        // stay non-null on this path.
        revenue = 0.f;
        method = MapUtils.get(postParams, J_BILLING, "");
        transactionId = MapUtils.get(postParams, J_TRANSACTION_ID, "");
        // A missing product entry yields an empty map, so the two product lookups below fall back
        // to empty strings.
        @SuppressWarnings("rawtypes") final MRGSMap product = MapUtils.get(postParams, J_PRODUCT, new MRGSMap());
        subscriptionId = MapUtils.get(product, J_SUBSCRIPTION_ID, "");
        currencyCode = MapUtils.get(product, J_CURRENCY, "");
    }

    /**
     * Callers must validate first; this constructor dereferences product without a null check.
     */
    private TrialEvent(final String billingName, final String transactionId, final PaymentCheck.Product product) {
        revenue = 0.f;
        this.method = billingName;
        this.transactionId = transactionId;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
    }

    /**
     * Create new event. Returns an instance of this class.
     *
     * @param postParams post params
     * @return the trial event
     * @throws IllegalArgumentException if postParams is null or empty
     */
    @Deprecated
    public static TrialEvent newEvent(@SuppressWarnings("rawtypes") final MRGSMap postParams) throws IllegalArgumentException {
        // Only an empty or null map is rejected here; a non-empty map lacking the expected keys
        // still builds an event with empty fields.
        if (postParams == null || postParams.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }

        return new TrialEvent(postParams);
    }

    /**
     * Create new event and return it.
     *
     * @param billingName   the billing name
     * @param transactionId the transaction id
     * @param product       the product
     * @return the trial event
     */
    public static TrialEvent newEvent(
            final String billingName,
            final String transactionId,
            final PaymentCheck.Product product
    ) {
        // The checks run in this order, so when several arguments are invalid the billing name
        // error is the one reported.
        Preconditions.checkStringNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.checkStringNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.checkNotNull(product, "product cannot be null.");

        // Product id and currency are copied as returned by the product and are not validated
        // here.
        return new TrialEvent(billingName, transactionId, product);
    }



    /**
     * Gets method.
     *
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Gets subscription id.
     *
     * @return the subscription id
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * Gets transaction id.
     *
     * @return the transaction id
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Gets currency code.
     *
     * @return the currency code
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Gets revenue.
     *
     * @return the revenue
     */
    public float getRevenue() {
        return revenue;
    }



    @Override
    public Map<String, Object> toMap() {
        // A TreeMap gives the keys a stable alphabetical order in the output.
        final Map<String, Object> paras = new TreeMap<>();
        paras.put("trial_method", method);
        // The transaction id is emitted twice, under this key and under the order id key below.
        paras.put("trial_method_identifier", transactionId);
        paras.put("af_subscription_id", subscriptionId);
        paras.put("af_currency", currencyCode);
        // Boxed as a Float, so the map always holds 0.0 for this key.
        paras.put("af_revenue", revenue);
        paras.put("af_order_id", transactionId);
        return paras;
    }

    @Override
    public String toString() {
        return "TrialEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId=" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                '}';
    }
}
