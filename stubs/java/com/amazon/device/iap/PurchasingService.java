package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/**
 * Stand-in for the Amazon Appstore IAP SDK: the entry point of in-app purchasing. Each request
 * returns its RequestId at once; the answer, carrying that id, reaches the registered
 * PurchasingListener later on the main looper. Answers come from the store on this device,
 * AmazonStoreStandIn.
 */
public final class PurchasingService {

    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(final Context context, final PurchasingListener purchasingListener) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (purchasingListener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final PurchasingListener target = requireListener();
        final RequestId requestId = new RequestId();
        final UserDataResponse response = new UserDataResponse(requestId,
                UserDataResponse.RequestStatus.SUCCESSFUL, AmazonStoreStandIn.userData());
        // The user data always comes back SUCCESSFUL here; the real service can answer FAILED or
        // NOT_SUPPORTED.
        post(() -> target.onUserDataResponse(response));
        return requestId;
    }

    public static RequestId getProductData(final Set<String> skus) {
        if (skus == null || skus.isEmpty()) {
            throw new IllegalArgumentException("skus must not be empty");
        }
        final PurchasingListener target = requireListener();
        final RequestId requestId = new RequestId();
        final ProductDataResponse response = AmazonStoreStandIn.productData(requestId, skus);
        post(() -> target.onProductDataResponse(response));
        return requestId;
    }

    public static RequestId purchase(final String sku) {
        if (sku == null || sku.isEmpty()) {
            throw new IllegalArgumentException("sku must not be empty");
        }
        final PurchasingListener target = requireListener();
        final RequestId requestId = new RequestId();
        // No purchase screen opens here; the store decides at once, while the real service shows
        // the Appstore purchase screen and answers after the user acts.
        final PurchaseResponse response = AmazonStoreStandIn.purchase(requestId, sku);
        post(() -> target.onPurchaseResponse(response));
        return requestId;
    }

    /**
     * @param reset true for every receipt the account owns, false for those not yet returned by an
     *              earlier call
     */
    public static RequestId getPurchaseUpdates(final boolean reset) {
        final PurchasingListener target = requireListener();
        final RequestId requestId = new RequestId();
        // All matching receipts come in this one response; the real service may split them over
        // several responses and flag that more follow.
        final PurchaseUpdatesResponse response = AmazonStoreStandIn.purchaseUpdates(requestId, reset);
        post(() -> target.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    public static void notifyFulfillment(final String receiptId, final FulfillmentResult fulfillmentResult) {
        if (receiptId == null || receiptId.isEmpty()) {
            throw new IllegalArgumentException("receiptId must not be empty");
        }
        if (fulfillmentResult == null) {
            throw new IllegalArgumentException("fulfillmentResult must not be null");
        }
        requireListener();
        // The real service reports the result to the Appstore; here only the local store records
        // it, and an unknown receipt id is dropped with no error.
        AmazonStoreStandIn.fulfill(receiptId, fulfillmentResult);
    }

    private static PurchasingListener requireListener() {
        final PurchasingListener current = listener;
        if (current == null) {
            throw new IllegalStateException(
                    "You must register a PurchasingListener before invoking this operation");
        }
        return current;
    }

    private static void post(final Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
