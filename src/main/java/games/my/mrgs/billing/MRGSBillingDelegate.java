package games.my.mrgs.billing;

/**
 * Receives the results of a billing: loaded products, purchase outcomes and the end of a
 * restore. Billings call it on the UI thread.
 */
public interface MRGSBillingDelegate {

    /**
     * Products were loaded; the response lists the valid products and the requested ids the store
     * did not know.
     */
    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

    /**
     * Loading products failed; the response carries the error.
     */
    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    /**
     * A purchase, new or restored, was validated and completed.
     */
    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    /**
     * A purchase failed; the result carries the error.
     */
    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    /**
     * The user cancelled a purchase.
     */
    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    /**
     * A purchase is waiting for payment (for example a cash payment not made yet).
     */
    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    /**
     * Every purchase found by restoreTransaction has been handled.
     */
    void onTransactionsRestoreCompleted();
}
