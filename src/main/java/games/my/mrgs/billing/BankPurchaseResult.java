/*
 * Carries one purchase outcome through six constructors, all ending in the five-argument one.
 * Constructors without a product id take it from the product's sku, and those without a
 * transaction or error set them to null. isError looks only at the error field, so a result that
 * has a transaction and an error still counts as an error. The getters return the fields exactly
 * as stored.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * The outcome of one purchase handed to MRGSBillingDelegate: the product id, the product, the
 * store transaction when there is one, the developer payload of the purchase and, for failures
 * and cancellations, the error. Billings of this package may fill the fields after construction.
 */
public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    String productIdentifier;
    MRGSBillingProduct purchaseItem;
    MRGSBillingEntities.MRGSBankTransaction transaction;
    MRGSError error;
    String developerPayload;

    /**
     * A successful or pending purchase.
     */
    public BankPurchaseResult(String productId,
                              MRGSBillingProduct product,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              String developerPayload) {
        // The error is null, so isError returns false for this result.
        this(productId, product, transaction, null, developerPayload);
    }

    /**
     * A failed purchase that has a transaction (possibly null).
     */
    public BankPurchaseResult(String productId,
                              MRGSBillingProduct product,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error,
                              String developerPayload) {
        // Values are stored as given. A null product id or payload stays null here, unlike in the
        // product-based constructors, which turn a missing sku into "".
        this.productIdentifier = productId;
        this.purchaseItem = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * A failed or cancelled purchase without a transaction.
     */
    public BankPurchaseResult(String productId,
                              MRGSBillingProduct product,
                              MRGSError error,
                              String developerPayload) {
        this(productId, product, null, error, developerPayload);
    }

    /**
     * The product id is the product's sku (empty for a null product).
     */
    public BankPurchaseResult(MRGSBillingProduct product,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              String developerPayload) {
        // skuOf must be static because a this(...) call can use only arguments and static members.
        this(skuOf(product), product, transaction, null, developerPayload);
    }

    /**
     * Same as above with an error; isError is true when the error is non-null.
     */
    public BankPurchaseResult(MRGSBillingProduct product,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error,
                              String developerPayload) {
        this(skuOf(product), product, transaction, error, developerPayload);
    }

    /**
     * Without a transaction, getTransaction returns null.
     */
    public BankPurchaseResult(MRGSBillingProduct product,
                              MRGSError error,
                              String developerPayload) {
        this(skuOf(product), product, null, error, developerPayload);
    }

    private static String skuOf(MRGSBillingProduct product) {
        // Empty rather than null, so getProductId is never null on the product-based path. For
        // example, a product whose sku is null gives "".
        return product != null && product.getSku() != null ? product.getSku() : "";
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getProductId() {
        return productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public String toString() {
        return "BankPurchaseResult{" +
                "productId='" + productIdentifier + '\'' +
                ", purchaseItem=" + purchaseItem +
                ", transaction=" + transaction +
                ", error=" + error +
                ", developerPayload='" + developerPayload + '\'' +
                '}';
    }
}
