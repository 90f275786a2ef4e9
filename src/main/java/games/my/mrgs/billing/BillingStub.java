/*
 * Takes the place of a store billing and answers every call as if billing were unavailable. The
 * availability checks answer false at once, and product lookups give empty lists or null. Calls
 * that report to the delegate build their result immediately and hand it to post, which hops to
 * the UI thread and uses whatever delegate is set at that moment. All purchase entry points end in
 * failPurchase, so each reports one failed purchase for a product holding only its sku.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The billing in place while no store billing is installed (before the module starts, when the
 * billing substitution names a billing other than "my-games", or on a platform without a store).
 * Billing is never available: a products request answers no products, every requested id being
 * invalid, purchases fail with PurchasesAreUnavailableForUser and a restore completes at once with
 * nothing. Delegate calls are posted to the UI thread like those of the store billings.
 */
final class BillingStub extends MRGSBilling {

    private static final String TAG = "MRGSBillingStub";
    private static final String UNAVAILABLE = "Billing is not available";

    /**
     * Volatile because setDelegate and the posted tasks that read the field can run on different
     * threads.
     */
    private volatile MRGSBillingDelegate delegate;

    static BillingStub newInstance() {
        return new BillingStub();
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            // A null callback is skipped, not rejected.
            callback.onAvailable(false);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void autoRestoreTransactions(boolean set) {
        MRGSLog.d(TAG + " autoRestoreTransactions: nothing to restore");
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request reports InvalidProductIdentifier with an empty id and payload, instead of
        // PurchasesAreUnavailableForUser.
        if (request == null) {
            failPurchase("", "", MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "MRGSBankPurchaseRequest can not be null"));
            return;
        }
        // The request's payload is optional; when it is absent the result carries "".
        failPurchase(request.getProductId(), request.getDeveloperPayload().orElse(""), unavailable());
    }

    @Override
    public void buyItem(String productId) {
        failPurchase(productId, "", unavailable());
    }

    @Override
    public void buyItem(String productId, String payload) {
        // A null payload becomes "", so a purchase failure from this class never carries a null
        // payload.
        failPurchase(productId, payload == null ? "" : payload, unavailable());
    }

    @Override
    public String getBillingName() {
        return BILLING_UNKNOWN;
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // A new list on every call, so a caller that changes it affects nothing here.
        return new ArrayList<>();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Null for every id, including ids passed to requestProductsInfo, since the stub keeps no
        // products.
        return null;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d(TAG + " openSubscriptionManager: " + UNAVAILABLE);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + " redeemPromoCode: " + UNAVAILABLE);
    }

    /**
     * An empty or null request fails with InvalidProductIdentifier, like the store billings;
     * otherwise the answer has no products and lists every requested id as invalid.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.d(TAG + " requestProductsInfo: " + UNAVAILABLE);
        if (request == null || request.isEmpty()) {
            final BankProductsResponse response = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "productsRequest with empty products"));
            post(delegate -> delegate.onReceiveProductsError(response));
            return;
        }
        // A LinkedHashSet keeps the request order and drops repeats, e.g. items with ids a, b, a
        // give invalid ids [a, b].
        final Set<String> ids = new LinkedHashSet<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            ids.add(item.first);
        }
        final BankProductsResponse response = BankProductsResponse.newInstance(
                Collections.<MRGSBillingProduct>emptyList(), ids);
        post(delegate -> delegate.onReceiveProductsResponse(response));
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + " restoreTransaction: " + UNAVAILABLE);
        // No purchase callbacks come before this one, so a delegate counting restored purchases
        // sees zero.
        post(MRGSBillingDelegate::onTransactionsRestoreCompleted);
    }

    private static MRGSError unavailable() {
        return MRGSBillingError.MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser, UNAVAILABLE);
    }

    private void failPurchase(String productId, String payload, MRGSError error) {
        // error must not be null here; every caller passes one.
        MRGSLog.d(TAG + " buyItem(" + productId + "): " + error.getErrorText());
        // A null productId becomes "" in both the result and the placeholder product.
        final String sku = productId == null ? "" : productId;
        final BankPurchaseResult result = new BankPurchaseResult(sku, new BillingProduct(sku), error, payload);
        post(delegate -> delegate.onReceiveFailedPurchase(result));
    }

    /**
     * Lets each caller name the delegate method to run, while post does the thread hop and the
     * null check.
     */
    private interface DelegateCall {
        void call(MRGSBillingDelegate delegate);
    }

    /**
     * The delegate is read when the post runs, so one set meanwhile still gets the call.
     */
    private void post(DelegateCall call) {
        MRGSThreadUtil.runOnUiThread(() -> {
            final MRGSBillingDelegate current = delegate;
            // A call that runs while no delegate is set is dropped, not kept for a later delegate.
            if (current != null) {
                call.call(current);
            }
        });
    }
}
