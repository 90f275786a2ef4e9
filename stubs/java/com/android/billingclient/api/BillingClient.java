package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client: it talks to the Play Store on this device, which is
 * PlayStoreStandIn (the products a run registers, what the account owns and has bought). Answers
 * arrive on the main looper, where the real library calls back asynchronously; a client answers
 * only after startConnection has finished setting up.
 */
public class BillingClient {

    /** Response codes of BillingResult. */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types of the SKU API. */
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** Product types of the product details API. */
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final String packageName;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.packageName = context.getPackageName();
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The store is always reachable, so setup finishes OK (on the main looper). */
    public void startConnection(final BillingClientStateListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // The flag only ever turns true in this stub, and nothing here calls
                // onBillingServiceDisconnected; the real client calls it when its connection to
                // the Play service drops.
                ready = true;
                listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<SkuDetails> details = result.getResponseCode() == BillingResponseCode.OK
                ? PlayStoreStandIn.findSkuDetails(params.getSkusList(), params.getSkuType())
                : new ArrayList<SkuDetails>();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, details);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<ProductDetails> details = result.getResponseCode() == BillingResponseCode.OK
                ? PlayStoreStandIn.findProductDetails(params.getProductList())
                : new ArrayList<ProductDetails>();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    /**
     * Checks the flow at once and answers it; when it could start, the buyer's outcome reaches the
     * PurchasesUpdatedListener afterwards (see PlayStoreStandIn#purchase).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        final PlayStoreStandIn.FlowOutcome outcome = PlayStoreStandIn.purchase(packageName, params);
        if (outcome.launchResult.getResponseCode() == BillingResponseCode.OK) {
            activity.startActivity(new Intent(activity, ProxyBillingActivity.class));
            post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(outcome.updateResult, outcome.purchases);
                }
            });
        }
        return outcome.launchResult;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        answerOwned(skuType, listener);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        answerOwned(params.getProductType(), listener);
    }

    private void answerOwned(String productType, final PurchasesResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<Purchase> purchases = result.getResponseCode() == BillingResponseCode.OK
                ? PlayStoreStandIn.ownedPurchases(productType)
                : new ArrayList<Purchase>();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<PurchaseHistoryRecord> records = result.getResponseCode() == BillingResponseCode.OK
                ? PlayStoreStandIn.purchaseHistory(params.getProductType())
                : new ArrayList<PurchaseHistoryRecord>();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result, records);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        BillingResult connection = connectionResult();
        final BillingResult result = connection.getResponseCode() == BillingResponseCode.OK
                ? PlayStoreStandIn.acknowledge(params.getPurchaseToken())
                : connection;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        BillingResult connection = connectionResult();
        final BillingResult result = connection.getResponseCode() == BillingResponseCode.OK
                ? PlayStoreStandIn.consume(token)
                : connection;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, token);
            }
        });
    }

    private BillingResult connectionResult() {
        if (!ready) {
            return BillingResult.of(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected; call startConnection first.");
        }
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Name of a response code, for BillingResult#toString. */
    static String responseCodeName(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.SERVICE_DISCONNECTED: return "SERVICE_DISCONNECTED";
            case BillingResponseCode.OK: return "OK";
            case BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR: return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED: return "ITEM_NOT_OWNED";
            // The real BillingResponseCode has more codes, such as BILLING_UNAVAILABLE (3) and
            // FEATURE_NOT_SUPPORTED (-2). This stub never produces them and names them
            // RESPONSE_CODE_UNSPECIFIED here.
            default: return "RESPONSE_CODE_UNSPECIFIED";
        }
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(context, listener);
        }
    }
}
