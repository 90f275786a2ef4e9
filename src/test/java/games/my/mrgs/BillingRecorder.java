/*
 * Turns each billing delegate callback into one line of text, appended to a list owned by the
 * caller, so that store tests can compare the sequence of outcomes as strings. Valid products are
 * sorted through a TreeSet, so a products line doesn't depend on the order the response lists
 * them.
 */
package games.my.mrgs;

import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;

import java.util.List;
import java.util.TreeSet;

/** The game's billing delegate in the store tests: each callback becomes one line in seen. */
final class BillingRecorder implements MRGSBillingDelegate {
    /**
     * Supplied by the test and never copied: lines appear directly in the caller's list, in the
     * order the callbacks fire.
     */
    private final List<String> seen;

    BillingRecorder(List<String> seen) {
        this.seen = seen;
    }

    @Override
    public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        TreeSet<String> items = new TreeSet<>();
        for (MRGSBillingProduct item : response.getValidItems()) {
            // Each valid item becomes its SKU, price, currency and type joined by spaces; the
            // TreeSet orders these strings, which keeps the line stable.
            items.add(item.getSku() + " " + item.getPrice() + " " + item.getCurrency() + " " + item.getType());
        }
        // Invalid items are printed in the response's own order after "missing".
        seen.add("products " + items + " missing " + response.getInvalidItems());
    }

    @Override
    public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        seen.add("productsError " + response.getError().getErrorText());
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // The line holds the SKU, then the transaction id, then the developer payload.
        seen.add("success " + result.getProductId() + " " + result.getTransaction().getTransactionId()
                + " " + result.getDeveloperPayload());
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // Failure lines carry the error text instead of a payload, so a test can tell why a
        // purchase failed.
        seen.add("failed " + result.getProductId() + " " + result.getError().getErrorText());
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        seen.add("cancelled " + result.getProductId());
    }

    @Override
    public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        seen.add("pending " + result.getProductId());
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        seen.add("restored");
    }
}
