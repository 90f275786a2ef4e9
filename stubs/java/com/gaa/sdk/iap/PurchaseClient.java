package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ONE store's IAP SDK client: it talks to the ONE store app on this device, which is
 * OneStoreStandIn (the products a run registers and what the account owns). Answers arrive on the
 * main looper, where the real library calls back asynchronously; store calls made before
 * startConnection has set up the connection (or after endConnection) answer
 * ERROR_SERVICE_DISCONNECTED (1007).
 */
public class PurchaseClient {

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private PurchaseClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Binds to the store service; the listener hears OK once the connection is up. */
    public void startConnection(final PurchaseClientStateListener listener) {
        // Nothing is bound here: setup always answers OK on the main looper and
        // onServiceDisconnected is never called, whereas the real client binds to the ONE store
        // app's service.
        mainHandler.post(() -> {
            ready = true;
            listener.onSetupFinished(OneStoreStandIn.ok());
        });
    }

    public void endConnection() {
        // Only clears the flag, while the real client unbinds from the store service.
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(final ProductDetailsParams params, final ProductDetailsListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(OneStoreStandIn.disconnected(),
                    Collections.<ProductDetail>emptyList()));
            return;
        }
        final OneStoreStandIn.Answer<List<ProductDetail>> answer =
                OneStoreStandIn.productDetails(params.getProductIdList(), params.getProductType());
        post(() -> listener.onProductDetailsResponse(answer.result, answer.value));
    }

    /**
     * Opens the store's payment screen in activity; the outcome goes to the client's
     * PurchasesUpdatedListener: OK with the purchase when the user paid, otherwise USER_CANCELED
     * (or another failure) with no purchases.
     */
    public void launchPurchaseFlow(Activity activity, final PurchaseFlowParams params) {
        if (!ready) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(OneStoreStandIn.disconnected(), null));
            return;
        }
        final OneStoreStandIn.Answer<List<PurchaseData>> answer =
                OneStoreStandIn.purchase(params, context.getPackageName());
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer.result, answer.value));
    }

    /** Lists the purchases the account owns of productType ("inapp", "auto", "subscription" or "all"). */
    public void queryPurchasesAsync(final String productType, final QueryPurchasesListener listener) {
        if (!ready) {
            post(() -> listener.onPurchasesResponse(OneStoreStandIn.disconnected(),
                    Collections.<PurchaseData>emptyList()));
            return;
        }
        final OneStoreStandIn.Answer<List<PurchaseData>> answer = OneStoreStandIn.ownedPurchases(productType);
        post(() -> listener.onPurchasesResponse(answer.result, answer.value));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeListener listener) {
        final PurchaseData purchaseData = params.getPurchaseData();
        final IapResult result = ready ? OneStoreStandIn.consume(purchaseData) : OneStoreStandIn.disconnected();
        post(() -> listener.onConsumeResponse(result, purchaseData));
    }

    public void acknowledgeAsync(final AcknowledgeParams params, final AcknowledgeListener listener) {
        final PurchaseData purchaseData = params.getPurchaseData();
        final IapResult result = ready ? OneStoreStandIn.acknowledge(purchaseData) : OneStoreStandIn.disconnected();
        post(() -> listener.onAcknowledgeResponse(result, purchaseData));
    }

    /** Answers the market code of the store the account uses. */
    public void getStoreInfoAsync(final StoreInfoListener listener) {
        if (!ready) {
            post(() -> listener.onStoreInfoResponse(OneStoreStandIn.disconnected(), null));
            return;
        }
        post(() -> listener.onStoreInfoResponse(OneStoreStandIn.ok(), OneStoreStandIn.STORE_CODE));
    }

    /** The store services on this device are installed and current, so the flow answers OK. */
    public void launchUpdateOrInstallFlow(Activity activity, final IapResultListener listener) {
        // The activity is ignored and nothing is checked or installed, whereas the real flow can
        // send the user to install or update the ONE store service.
        post(() -> listener.onResponse(OneStoreStandIn.ok()));
    }

    /**
     * Opens the store's subscription management screen from activity (an Intent with action
     * OneStoreStandIn.ACTION_MANAGE_SUBSCRIPTION); with null params it lists all subscriptions.
     */
    public void launchManageSubscription(Activity activity, SubscriptionParams subscriptionParams) {
        // subscriptionParams is ignored and the Intent carries only the action, so every call
        // opens the same screen, whereas the real client opens the named subscription's page when
        // params are given.
        final Intent intent = new Intent(OneStoreStandIn.ACTION_MANAGE_SUBSCRIPTION);
        activity.startActivity(intent);
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new PurchaseClient(context, listener);
        }
    }
}
