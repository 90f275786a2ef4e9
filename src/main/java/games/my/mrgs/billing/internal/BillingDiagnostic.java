/*
 * Records whether the game called the three main billing actions, and turns those flags into a
 * report and advice for the integration check. The public methods only raise volatile flags, so a
 * flag set on one thread is seen by a report built on another. getIntegrationResult reads the
 * flags and the current billing name at the moment it runs.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The billing module's part of the integration check: which billing is in use and whether the
 * game loaded products, bought and restored. Flags are only ever set.
 */
public final class BillingDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSBilling";

    private volatile boolean isLoadProductsCalled;
    private volatile boolean isBuyProductCalled;
    private volatile boolean isRestoreTransactionsCalled;

    private BillingDiagnostic() {
    }

    public void loadProducts() {
        isLoadProductsCalled = true;
    }

    public void buyProduct() {
        isBuyProductCalled = true;
    }

    public void restoreTransactions() {
        isRestoreTransactionsCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        return TAG + "{" +
                "\n\tisEnabled: " + true +
                "\n\tbilling: " + MRGSBilling.getInstance().getBillingName() +
                "\n\tisLoadProductsCalled: " + isLoadProductsCalled +
                "\n\tisBuyProductCalled: " + isBuyProductCalled +
                "\n\tisRestoreTransactionsCalled: " + isRestoreTransactionsCalled +
                "\n}";
    }

    /**
     * Purchases need the products loaded first.
     */
    @Override
    public String getRecommendations() {
        // Buying without loading products is the only case that gives advice; an empty string
        // means there is nothing to recommend.
        if (isBuyProductCalled && !isLoadProductsCalled) {
            return "MRGSBilling: buyItem was called but products were never requested. "
                    + "Call MRGSBilling#requestProductsInfo before buying.\n";
        }
        return "";
    }
}
