/*
 * Replaces an owned subscription with a new one through the Play Billing flow. PlayBillingManager
 * queues it through executeServiceRequest. run() moves to a background thread, queries owned
 * subscriptions and picks the purchase whose products include the old SKU. It then queues a second
 * service request that launches the flow with that purchase's token and time proration. After a
 * successful launch it stores the developer payload and sets the manager's pendingRequest so
 * onPurchasesUpdated can attribute the result; each failure goes to the manager's
 * onPurchaseFailed.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class SubscriptionChangeTask implements Runnable {

    /**
     * All four references are captured at construction, because run() executes later, once the
     * manager's billing connection is ready.
     */
    @NonNull
    final PlayBillingManager billingManager;
    @NonNull
    final BillingProductDetails oldProduct;
    @NonNull
    final PurchaseContext request;
    @NonNull
    final Activity activity;

    SubscriptionChangeTask(
            @NonNull PlayBillingManager manager,
            @NonNull BillingProductDetails oldProduct,
            @NonNull PurchaseContext request,
            @NonNull Activity activity
    ) {
        this.billingManager = manager;
        this.oldProduct = oldProduct;
        this.request = request;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // executeServiceRequest runs this on the UI thread; the purchase query is moved off it.
        MRGSThreadUtil.invokeInBackground(() -> queryOldPurchase(oldProduct, request, activity));
    }

    private void queryOldPurchase(
            BillingProductDetails oldProduct,
            PurchaseContext request,
            Activity activity
    ) {
        // Only subscription purchases are queried, since the product being replaced must be an
        // owned subscription.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();
        billingManager.billingClient.queryPurchasesAsync(params, (result, purchases) ->
                onOldPurchasesQueried(oldProduct, request, activity, result, purchases)
        );
    }

    private void onOldPurchasesQueried(
            BillingProductDetails oldProduct,
            PurchaseContext request,
            Activity activity,
            BillingResult result,
            List<Purchase> purchases
    ) {
        MRGSError error;
        // A failed query ends the change; the error is reported against the old product with no
        // transaction.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            error = MRGSBillingError.google(result.getResponseCode(), "queryPurchases with error: " + result);
            billingManager.onPurchaseFailed(error, oldProduct, null);
            return;
        }

        // Searches the returned purchases for one that matchesProduct accepts for the old SKU; a
        // purchase covering several products matches if any of them is that SKU.
        Optional<Purchase> oldPurchase = MRGSCollections.find(
                purchases,
                oldProduct.getSku(),
                (purchase, sku) -> matchesProduct(purchase, sku));
        // Without the old purchase there is no token to replace, so no flow is launched and error
        // code 3 is reported.
        if (!oldPurchase.isPresent()) {
            error = MRGSBillingError.MRGSBillingError(3,
                    "queryPurchases cannot return purchase token for old subscription");
            billingManager.onPurchaseFailed(error, oldProduct, null);
            return;
        }

        BillingProductDetails product = (BillingProductDetails) request.getProduct();
        Purchase purchase = oldPurchase.get();
        // The launch goes back through executeServiceRequest, so it runs on the UI thread and
        // waits for a reconnect if the client dropped during the query.
        billingManager.executeServiceRequest(() -> launchSubscriptionUpdate(product, purchase,
                activity, request, result, oldProduct));
    }

    private static boolean matchesProduct(Purchase purchase, String sku) {
        return purchase.getProducts().contains(sku);
    }

    private void launchSubscriptionUpdate(
            BillingProductDetails product,
            Purchase purchase,
            Activity activity,
            PurchaseContext request,
            BillingResult result,
            BillingProductDetails oldProduct
    ) {
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product.getOriginalProduct())
                .setOfferToken(product.getOfferToken())
                .build();

        // WITH_TIME_PRORATION switches plans immediately and credits the unused time of the old
        // subscription toward the new one.
        BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(purchase.getPurchaseToken())
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build();

        BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setSubscriptionUpdateParams(params)
                .build();

        BillingResult purchaseResult = billingManager.billingClient.launchBillingFlow(activity, flow);
        // Payload and pendingRequest are set only after a successful launch, keyed by the new
        // product's SKU, so the purchase result can be matched to this request.
        if (purchaseResult.getResponseCode() == BillingResponseCode.OK) {
            billingManager.payloadStorage.putPayload(product.getSku(), request.getDeveloperPayload());
            billingManager.pendingRequest = request;
        } else {
            MRGSError purchaseError = MRGSBillingError.google(purchaseResult.getResponseCode(),
                    "launchBillingFlow with error: " + result);
            billingManager.onPurchaseFailed(purchaseError, oldProduct, null);
        }
    }
}
