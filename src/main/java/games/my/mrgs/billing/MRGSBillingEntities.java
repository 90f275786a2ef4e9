/*
 * Holds the value types that flow through the billing API. There are read-only interfaces for
 * product-list responses, purchase results and transactions. There is a products request that
 * collects (id, second-value) pairs in a set. There is also a purchase request that carries a
 * product id, an optional payload and settable purchase options. The outer class only serves as a
 * namespace and cannot be instantiated.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final public class MRGSBillingEntities {

    private MRGSBillingEntities() {}

    /**
     * Either isError is true and getError describes the failure, or the two lists split the
     * requested ids into found products and unknown ids.
     */
    public interface MRGSBankProductsResponse {
        MRGSError getError();

        List<String> getInvalidItems();

        List<MRGSBillingProduct> getValidItems();

        boolean isError();
    }

    public interface MRGSBankPurchaseResult {
        String getDeveloperPayload();

        MRGSError getError();

        String getProductId();

        MRGSBillingProduct getPurchaseItem();

        MRGSBankTransaction getTransaction();

        boolean isError();
    }

    /**
     * A single store transaction. The three isFirstFor flags report whether this is the first
     * purchase for the application, the device or the user.
     */
    public interface MRGSBankTransaction {
        int getQuantity();

        String getRawPurchaseResult();

        String getSignature();

        String getTransactionId();

        boolean isFirstForApplication();

        boolean isFirstForDevice();

        boolean isFirstForUser();
    }

    /**
     * Set of (productId, product type) pairs; adding the same pair twice keeps one entry, while the
     * same id with different product types keeps both.
     */
    static public class MRGSBankProductsRequest {
        /**
         * The elements are stored as MRGSPair objects in a HashSet, so the order is not kept and
         * iteration order can differ from insertion order.
         */
        private final Set<MRGSPair<String, String>> items = new HashSet<>();

        public MRGSBankProductsRequest() {
        }

        /**
         * Same as calling add(item, payload) on an empty request.
         */
        public MRGSBankProductsRequest(String item, String payload) {
            add(item, payload);
        }

        public void add(final String item, final String payload) {
            add(Collections.singletonList(item), payload);
        }


        /**
         * Every id in the collection is paired with the same second value. A null collection
         * throws NullPointerException from the for-each loop.
         */
        public void add(final Collection<String> items, final String payload) {
            for (String item : items) {
                this.items.add(new MRGSPair<>(item, payload));
            }
        }

        /**
         * Returns the live set itself, so changes made by the caller change this request.
         */
        public Set<MRGSPair<String, String>> getItems() { return this.items; }

        public boolean isEmpty() {
            return this.items.isEmpty();
        }

        @Override
        public String toString() {
            return "MRGSBankProductsRequest{" +
                    "items=" + items +
                    '}';
        }
    }

    static public class MRGSBankPurchaseRequest {
        /**
         * Used whenever no quantity is given or the given quantity is zero or negative.
         */
        private static final int DEFAULT_QUANTITY = 1;
        /**
         * Developer payload
         */

        private final Optional<String> developerPayload;

        /**
         * Product identifier
         */
        private final String productId;
        /**
         * Identifier of the subscription being replaced, if any.
         */
        private Optional<String> oldSubscriptionId = Optional.empty();
        /**
         * An obfuscated string that identifies a user's account in your app.
         */
        private String obfuscatedAccountId;

        /**
         * An obfuscated string that identifies a user profile on a device.
         */
        private String obfuscatedProfileId;
        /**
         * Always at least 1, because both the three-argument constructor and setQuantity replace
         * non-positive values with DEFAULT_QUANTITY.
         */
        private int quantity;

        public MRGSBankPurchaseRequest(final String productId) {
            this.productId = productId;
            this.developerPayload = Optional.empty();
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(final String productId, final String developerPayload) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            this.quantity = DEFAULT_QUANTITY;
        }

        /**
         * Example: quantity 0 or -3 is stored as 1, and quantity 5 is stored as 5.
         */
        public MRGSBankPurchaseRequest(final String productId, final String developerPayload, final int quantity) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        /**
         * Unwraps the Optional, so a request with no replaced subscription returns null rather
         * than an empty value.
         */
        public String getOldSubscriptionId() {
            return oldSubscriptionId.orElse(null);
        }

        public String getProductId() {
            return productId;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public void setObfuscatedAccountId(final String accountId) {
            this.obfuscatedAccountId = accountId;
        }

        public void setObfuscatedProfileId(final String profileId) {
            this.obfuscatedProfileId = profileId;
        }

        /**
         * Wraps the id with Optional.of, after which getOldSubscriptionId returns it.
         */
        public void setOldSubscriptionId(String id) {
            oldSubscriptionId = Optional.of(id);
        }

        /**
         * Applies the same rule as the constructor, so a later call with 0 resets the quantity to
         * 1 instead of keeping the previous value.
         */
        public void setQuantity(final int quantity) {
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        @Override
        public String toString() {
            return "MRGSBankPurchaseRequest{" +
                    "productId='" + productId + '\'' +
                    ", developerPayload=" + developerPayload +
                    ", oldSubscriptionId=" + oldSubscriptionId +
                    ", obfuscatedAccountId='" + obfuscatedAccountId + '\'' +
                    ", obfuscatedProfileId='" + obfuscatedProfileId + '\'' +
                    ", quantity='" + quantity + '\'' +
                    '}';
        }
    }
}
