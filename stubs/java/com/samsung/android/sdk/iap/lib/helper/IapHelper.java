package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

/**
 * Stand-in for Samsung's IAP helper library: the app's one connection to the store. Every request
 * answers later on the main looper through its listener; the answers come from the store on this
 * device, SamsungStoreStandIn.
 */
public final class IapHelper {

    private static IapHelper instance;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        SamsungStoreStandIn.setOperationMode(mode);
    }

    /**
     * @param productIds comma-separated item ids; an empty string asks for every product
     */
    public void getProductsDetails(String productIds, final OnGetProductsDetailsListener listener) {
        requireListener(listener);
        final SamsungStoreStandIn.Answer<ArrayList<ProductVo>> answer =
                SamsungStoreStandIn.productsDetails(productIds);
        post(() -> listener.onGetProducts(answer.error, answer.value));
    }

    /**
     * @param passThroughParam developer string returned with the purchase
     * @param showSuccessDialog whether the store shows its own success dialog (the stand-in has no UI)
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        requireListener(listener);
        final SamsungStoreStandIn.Answer<PurchaseVo> answer =
                SamsungStoreStandIn.payment(itemId, passThroughParam);
        post(() -> listener.onPayment(answer.error, answer.value));
    }

    /**
     * @param productType HelperDefine.PRODUCT_TYPE_ITEM, PRODUCT_TYPE_SUBSCRIPTION or PRODUCT_TYPE_ALL
     */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        requireListener(listener);
        final SamsungStoreStandIn.Answer<ArrayList<OwnedProductVo>> answer =
                SamsungStoreStandIn.ownedList(productType);
        post(() -> listener.onGetOwnedProducts(answer.error, answer.value));
    }

    /**
     * @param purchaseIds comma-separated purchase ids of consumable items
     */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        requireListener(listener);
        final SamsungStoreStandIn.Answer<ArrayList<ConsumeVo>> answer =
                SamsungStoreStandIn.consume(purchaseIds);
        post(() -> listener.onConsumePurchasedItems(answer.error, answer.value));
    }

    private static void requireListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
    }

    /**
     * The answer is taken from SamsungStoreStandIn at the moment of the call, and only its
     * delivery waits for the main looper. Samsung's helper gets its answer from the store service,
     * and its startPayment opens the store's payment screen.
     */
    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
