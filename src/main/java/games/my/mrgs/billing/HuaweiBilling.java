/*
 * Connects the Huawei in-app purchase client to the MRGS billing interface. It checks the store
 * environment lazily, loads product details in typed batches, launches purchases, restores owned
 * purchases and forwards each outcome to an optional delegate on the UI thread. Any request made
 * while not connected is queued and run once an environment check finishes, whether or not it
 * succeeded. A completed purchase goes straight to the delegate when its order was already
 * recorded for the current user; otherwise its receipt is sent for server validation, whose answer
 * returns through requestSuccess or requestFail and then leads to consuming or checking the item
 * with the store. The loaded product map, the current purchase request and result, the stored
 * payloads and the list of skus under verification are shared by all of these paths.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.HuaweiBillingProduct;
import games.my.mrgs.billing.internal.ProductTypeMapper;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Also implements the starter, lifecycle and purchase-validation callbacks, so the hosting SDK can
 * open the connection, reconnect on start and hand server validation answers back to this class.
 */
public final class HuaweiBilling extends MRGSBilling implements BillingStarter,OnLifecycleListener, OnPurchaseValidationListener {

    private static final String TAG = HuaweiBilling.class.getSimpleName();
    /**
     * Largest number of product ids sent in one product-info request. SkuDetailsCollector splits
     * each type's id list into chunks of this size, so 800 consumable ids go out as requests of
     * 350, 350 and 100.
     */
    private static final int MAX_PRODUCT_BATCH = 350;
    /**
     * Empty until setDelegate is called. Every call* helper checks it, so outcomes are dropped
     * silently when no delegate is set.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Read after each successful product load; when true, that load is followed by
     * restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * Volatile because restore listeners change it off the UI thread. While true, a second restore
     * is refused, and every reported purchase outcome counts toward finishing the restore.
     */
    private volatile boolean restoreTransactionRunning;
    /**
     * Keyed by sku and filled only by addProductInfo after a product load. Purchase, restore and
     * validation all look products up here, so a sku that was never loaded fails at those steps.
     */
    private final Map<String, HuaweiBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases of the running restore. callTransactionRestoreCompleteIfNeed removes one
     * entry for each reported outcome and reports completion once it is empty.
     */
    private final ConcurrentLinkedQueue<PurchaseResultInfo> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Remembers orders already validated for a user, so a later delivery of the same order skips
     * server validation.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();

    private final IapClient billingClient;
    /**
     * Work waiting for a connection. proceedRequestQueue drains it after every environment check.
     */
    private final ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();

    /**
     * Stops a second environment check from starting while one is in flight.
     */
    private boolean connecting;
    /**
     * True only when the last environment check returned code 0.
     */
    private boolean connected;
    /**
     * Kept for its carrier id, which is added to receipt validation requests when present.
     */
    private IsEnvReadyResult envReadyResult = null;

    /**
     * Set by buyItemInternal before any check runs. Failures and store callbacks that carry no
     * product id fall back on its sku and payload.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Result of the purchase currently being validated. It is delivered only after consumption or
     * the owned-purchase check succeeds.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Skus whose receipts were sent and still await the server's answer. sendRequestToServer skips
     * a sku found here; requestSuccess and requestFail remove entries.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payload per sku, stored when a purchase starts and read back when results and
     * validation requests are built.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Package-private, so instances come from newInstance or from this package.
     */
    HuaweiBilling() {
        MRGSLog.d(TAG + " init");

        // The client is bound to the application context rather than an activity, so it outlives
        // activity changes. Pending purchases are enabled before any request is made.
        billingClient = Iap.getIapClient(MRGService.getAppContext());
        billingClient.enablePendingPurchase();
    }

    public static HuaweiBilling newInstance() {
        return new HuaweiBilling();
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        // Runs on every start; connectToService returns at once when already connected or
        // connecting.
        connectToService();
    }

    @Override
    public void onStop() {
        MRGSLog.function();
    }

    @Override
    public boolean isBillingAvailable(Context ctx) {
        MRGSLog.function();

        return isBillingAvailable();
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    @Override
    public void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(() -> MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) {
                    callback.onAvailable(isBillingAvailable());
                }
            }));
        }
    }

    /**
     * Routes the outcome of a purchase flow. Code 0 with data goes to background processing, 60000
     * reports a cancellation, and any other code, including 0 without data, becomes a failure
     * carrying the data's error message or "unknown".
     */
    public void onPurchasesUpdated(int responseCode, PurchaseResultInfo data) {
        MRGSLog.function();

        if (responseCode == 0 && data != null) {
            BillingMetrics.logPurchasedEvent();

            proceedPurchasesAsync(data);
        } else {
            // 60000: the user canceled the purchase
            if (responseCode == 60000) {
                BillingMetrics.logCanceledEvent();

                userCanceledPurchases();
            } else {
                BillingMetrics.logFailedEvent();

                proceedPurchasesError(responseCode, "" + ((data != null) ? data.getErrMsg() : "unknown"));
            }
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));

        autoRestoreTransactions = enable;
    }

    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")));
            return;
        }

        executeServiceRequest(() -> new SkuDetailsCollector(productsRequest, billingClient, new SkuDetailsCollector.MRGSSkuDetailsListener() {
            @Override
            public void onSkuDetailsError(MRGSError error) {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            }

            @Override
            public void onSkuDetailsResponse(List<HuaweiBillingProduct> items) {

                for (HuaweiBillingProduct item : items) {
                    addProductInfo(item);
                }

                // A requested sku that the store did not return is reported as missing. For
                // example, asking for a, b and c and getting back a and c gives [b]. Skus with an
                // unknown type were never asked for, so they land here too.
                final LinkedList<String> skuMissing = new LinkedList<>();
                final HashSet<String> receivedSku = new HashSet<>();
                for (HuaweiBillingProduct item : items) {
                    receivedSku.add(item.getSku());
                }

                for (MRGSPair<String, String> pair : productsRequest.getItems()) {
                    if (!receivedSku.contains(pair.first)) {
                        skuMissing.add(pair.first);
                    }
                }

                BankProductsResponse response = BankProductsResponse.newInstance(items, skuMissing);
                callLoadProductsFinishedDelegate(response);
            }
        }).collect());
    }

    @Override
    public void buyItem(final MRGSBankPurchaseRequest purchaseRequest) {
        // A null request fails with no product attached, and the current request is left
        // unchanged.
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null, false);
            return;
        }

        buyItemInternal(purchaseRequest);
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // Same as buying with an empty developer payload.
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, String payload) {
        MRGSLog.function();

        if (sku == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null, false);
            return;
        }

        MRGSBankPurchaseRequest purchaseRequest = new MRGSBankPurchaseRequest(sku, payload);
        buyItemInternal(purchaseRequest);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreTransactionRunning = true;

        executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
            // Cleared first so entries left from an earlier restore do not count toward this one's
            // completion.
            purchasesToBeRestored.clear();

            new OwnedPurchasesCollector(billingClient, new OwnedPurchasesCollector.MRGSSkuDetailsListener() {
                @Override
                public void onSkuDetailsError(MRGSError error) {
                    // A store error clears the flag but sends no completion callback to the
                    // delegate.
                    restoreTransactionRunning = false;

                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                }

                @Override
                public void onSkuDetailsResponse(List<PurchaseResultInfo> details) {
                    purchasesToBeRestored.addAll(details);

                    if (purchasesToBeRestored.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        restoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    } else {
                        // Each owned purchase goes through normal processing. Completion is
                        // reported once callTransactionRestoreCompleteIfNeed has removed every
                        // entry, or at once if nothing was owned.
                        for (final PurchaseResultInfo skuDetails : purchasesToBeRestored) {
                            proceedPurchase(skuDetails);
                        }
                    }
                }
            }).collect();
        }));
    }

    @Override
    public void redeemPromoCode(String productId) {
        // We don't have promos on Huawei
    }

    @Override
    public MRGSBillingProduct getProductInfo(final String sku) {
        // Returns null when the sku is null or was never loaded.
        return getProductInfoInternal(sku).orElse(null);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so callers cannot change the shared map through it.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public void requestFail(int errorCode, String errorMessage, String sku, MRGSMap extraMetrics) {
        if (sku == null) {
            sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null;
        }

        final Optional<HuaweiBillingProduct> product = getProductInfoInternal(sku);

        if (product.isPresent()) {
            productsOnVerification.remove(sku);
        } else {
            productsOnVerification.clear();
        }

        final MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, errorMessage);
        requestFail(error, product.isPresent() ? product.get() : null, false);
    }

    @Override
    public void requestSuccess(String message, String sku, MRGSMap extraMetrics) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + message);

        final Optional<HuaweiBillingProduct> item = getProductInfoInternal(sku);

        if (item.isPresent()) {
            productsOnVerification.remove(sku);
            requestSuccess(item.get());
        } else {
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(sku), false);
        }
    }

    /**
     * Loads product details one batch at a time. The constructor queues batches by type; collect
     * sends the next batch; each success adds its results and calls collect again; an empty queue
     * delivers everything gathered. A failure on any batch reports an error and drops results
     * gathered so far.
     */
    private static class SkuDetailsCollector implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        /**
         * Maps each sku to the type string the caller gave, so returned products can be tagged
         * with it. For a duplicate sku the last type given wins.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();
        /**
         * Each entry pairs a store price-type code with a sublist of product ids.
         */
        private final Queue<MRGSPair<Integer, List<String>>> items = new LinkedList<>();

        private final IapClient client;
        private final ArrayList<HuaweiBillingProduct> validItems;
        private final MRGSSkuDetailsListener listener;

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsError(MRGSError mrgsError);

            void onSkuDetailsResponse(List<HuaweiBillingProduct> items);
        }

        SkuDetailsCollector(MRGSBankProductsRequest request, IapClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;

            this.validItems = new ArrayList<>(request.getItems().size());

            final ArrayList<String> subs = new ArrayList<>();
            final ArrayList<String> inApps = new ArrayList<>();
            final ArrayList<String> cons = new ArrayList<>();

            // A sku listed twice is added to its type list once for each occurrence.
            for (MRGSPair<String, String> pair : request.getItems()) {
                skusWithTypes.put(pair.first, pair.second);

                switch (pair.second) {
                    case "subs":
                        subs.add(pair.first);
                        break;

                    case "noncons":
                        inApps.add(pair.first);
                        break;

                    case "cons":
                        cons.add(pair.first);
                        break;

                    // Skus with an unrecognised type are never requested.
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + pair.first);
                        break;
                }
            }

            // Price types: 0 consumable, 1 non-consumable, 2 subscription
            if (!cons.isEmpty()) {
                batchIds(0, cons);
            }

            if (!inApps.isEmpty()) {
                batchIds(1, inApps);
            }

            if (!subs.isEmpty()) {
                batchIds(2, subs);
            }
        }

        /**
         * For 700 ids the loop queues sublist(0, 350) and sublist(350, 700). The sublists are
         * views over the constructor's local lists, which are not changed afterwards.
         */
        private void batchIds(int type, List<String> source) {
            for (int i = 0; i < source.size(); i += MAX_PRODUCT_BATCH) {
                items.add(new MRGSPair<>(type, source.subList(i, Math.min(i + MAX_PRODUCT_BATCH, source.size()))));
            }
        }

        void collect() {
            // If the constructor queued nothing, for example when every type was unknown, the
            // first call delivers an empty list at once.
            final MRGSPair<Integer, List<String>> batch = items.poll();
            if (batch != null) {
                ProductInfoReq productInfoReq = new ProductInfoReq();
                productInfoReq.setPriceType(batch.first);
                productInfoReq.setProductIds(batch.second);
                Task<ProductInfoResult> task = client.obtainProductInfo(productInfoReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(ProductInfoResult productInfoResult) {
            // A null result adds nothing for this batch, and loading continues with the next one.
            if (productInfoResult != null) {
                fillResult(productInfoResult.getProductInfoList());
            }
            collect();
        }

        private void fillResult(List<ProductInfo> skuDetailsList) {
            for (ProductInfo skuDetails : skuDetailsList) {
                HuaweiBillingProduct item = HuaweiBillingProduct.fromProductInfo(skuDetails);
                // The type comes from the request map; a product id the store returns that was not
                // requested is left with a null type.
                item.type = skusWithTypes.get(skuDetails.getProductId());
                validItems.add(item);
            }
        }
    }

    /**
     * Replaces any earlier object for the same sku, so purchase fields that were set on the old
     * object are not carried over.
     */
    private void addProductInfo(HuaweiBillingProduct item) {
        MRGSLog.function();

        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Returns empty for a null or unloaded sku. Callers use it to decide between a loaded product
     * and a placeholder or a failure.
     */
    private Optional<HuaweiBillingProduct> getProductInfoInternal(String sku) {
        MRGSLog.function();
        HuaweiBillingProduct item;
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
        } else {
            item = null;
            MRGSLog.d("getProductInfoInternal item is: " + item);
        }
        return Optional.ofNullable(item);
    }

    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        // The delegate receives the product response before the automatic restore starts, so it
        // knows the products first.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        // Failure, pending and success outcomes also advance a running restore; cancellation does
        // not.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void callPurchasePendingDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseSuccessfulDelegate(Optional<MRGSBankPurchaseResult> result) {
        // An empty result is ignored, for example when no validated purchase has been recorded.
        if (!result.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult response = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(response);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Removes one entry for each reported outcome, whichever purchase it came from, so outcomes
     * are counted rather than matched. When the last entry goes, the flag is cleared and
     * completion is reported. Does nothing when no restore is running.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {
            purchasesToBeRestored.poll();

            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    private boolean isBillingAvailable() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    /**
     * Only one environment check runs at a time. Both its success and its failure listener end by
     * flushing the request queue.
     */
    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);

        if (connected || connecting) {
            return;
        }
        connecting = true;
        Task<IsEnvReadyResult> task = billingClient.isEnvReady(true);
        task.addOnSuccessListener(this::onBillingSetupFinished).addOnFailureListener(this::onBillingSetupFailed);
    }

    private void onBillingSetupFinished(IsEnvReadyResult result) {
        connecting = false;
        // Return code 0 is the only success. A missing status is logged as code -1 with "unknown
        // error".
        connected = result.getReturnCode() == 0;
        envReadyResult = result;

        if (!connected) {
            Status status = result.getStatus();
            int code = status != null ? status.getStatusCode() : -1;
            String message = status != null ? status.getStatusMessage() : "unknown error";

            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }

        proceedRequestQueue();
    }

    /**
     * The status codes only change the log text. Every failure leaves the client disconnected and
     * still flushes the queue.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;
        if (e instanceof IapApiException) {
            Status status = ((IapApiException) e).getStatus();
            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d(TAG + " connection failed, case: " + "The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }
        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }

        proceedRequestQueue();
    }

    /**
     * The queue is copied and then cleared, so work added during the flush waits for the next
     * check. Queued work is posted to the UI thread in its original order even after a failed
     * check, so it sees a disconnected client.
     */
    private void proceedRequestQueue() {
        LinkedList<Runnable> list = new LinkedList<>(requestQueue);
        requestQueue.clear();
        while (!list.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(list.poll());
        }
    }

    /**
     * When not connected, the work is queued and a check starts. Since connectToService ignores
     * calls while a check is in flight, several requests share one check.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            requestQueue.add(runnable);

            connectToService();
        }
    }

    private void proceedPurchasesError(int errorCode, String message) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);

        // With no current request the sku is "", which finds no product, so the failure carries a
        // null product.
        String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        final Optional<HuaweiBillingProduct> item = getProductInfoInternal(sku);

        final MRGSError error = MRGSBillingError.HuaweiError(errorCode, message);
        requestFail(error, item.isPresent() ? item.get() : null, false);
    }

    /**
     * Builds a cancellation result from the current request's sku, wrapped in a plain
     * BillingProduct, and its payload. With no current request the sku is "" and the product is
     * null.
     */
    private void userCanceledPurchases() {
        MRGSLog.function();

        MRGSBillingProduct item = null;

        if (currentPurchaseRequest.isPresent()) {
            item = new BillingProduct(currentPurchaseRequest.get().getProductId());
        }

        final String sku = item != null ? item.getSku() : "";

        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        Optional<String> payload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
        // A null or absent payload becomes an empty string, so the result always carries a payload
        // string.
        if (payload == null || !payload.isPresent()) {
            payload = Optional.of("");
        }

        MRGSBankPurchaseResult purchaseResult = new BankPurchaseResult(sku, item, error, payload.get());

        callPurchaseCanceledDelegate(purchaseResult);
    }

    /**
     * Checks run in order: record the request, find a loaded product, require a current activity,
     * require a signed-in user, then limit the payload size. Each failure reports through
     * requestFail; only after all of them pass is the payload stored and the purchase intent
     * queued.
     */
    private void buyItemInternal(final MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Set before the checks so that failures and later store callbacks can fall back on it.
        currentPurchaseRequest = Optional.of(request);

        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();

        final Optional<HuaweiBillingProduct> product = getProductInfoInternal(request.getProductId());
        if (!product.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId());
            requestFail(error, new BillingProduct(request.getProductId()), false);
            return;
        }

        final HuaweiBillingProduct skuDetails = product.get();

        if (currentActivity == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null");
            requestFail(error, skuDetails, false);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            final MRGSError error = MRGSBillingError.unknownUser();
            requestFail(error, skuDetails, false);
            return;
        }

        String payload = request.getDeveloperPayload().orElse(null);

        // The limit counts bytes in the platform default charset, not characters. A 100-character
        // payload of 3-byte characters is 300 bytes and is rejected.
        if (payload != null && payload.getBytes().length > 255) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
            requestFail(error, skuDetails, false);
            return;
        }

        // Stored before the store call, so completion, pending and failure results for this sku
        // can recover it.
        payloads.putPayload(request.getProductId(), payload);

        executeServiceRequest(() -> {
            MRGSLog.vp(TAG + " call createPurchaseIntent");

            BillingMetrics.logPurchasingEvent();

            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(skuDetails.sku);
            // The store price type is derived from the product's type string, which
            // SkuDetailsCollector copied from the load request.
            req.setPriceType(ProductTypeMapper.toTypeCode(skuDetails.type));
            if(request.hasDeveloperPayload()) {
                req.setDeveloperPayload(request.getDeveloperPayload().get());
            }
            Task<PurchaseIntentResult> task = billingClient.createPurchaseIntent(req);
            task.addOnSuccessListener(result -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
                if (result == null) {
                    MRGSLog.d(TAG + " result is null");
                    requestFail(MRGSBillingError.HuaweiError(1, "result is null"), skuDetails, false);
                    return;
                }
                Status status = result.getStatus();
                if (status == null) {
                    MRGSLog.d(TAG + " status is null");
                    requestFail(MRGSBillingError.HuaweiError(1, "status is null"), skuDetails, false);
                    return;
                }
                // The purchase screen is launched only when the status has a resolution. That
                // status is wrapped in StatusFix and handed to HuaweiBillingProxyActivity, started
                // from the activity captured when the purchase began.
                if (status.hasResolution()) {
                    Intent intent = new Intent(currentActivity, HuaweiBillingProxyActivity.class);
                    intent.putExtra("resolution", new StatusFix(status));
                    currentActivity.startActivity(intent);
                } else {
                    MRGSLog.d(TAG + " resolution intent is null");
                    requestFail(MRGSBillingError.HuaweiError(1, "resolution intent is null"), skuDetails, false);
                }
            }).addOnFailureListener(e -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), skuDetails, false);
            });
        });
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(2);
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(req);
        task.addOnSuccessListener(result -> {
            if (result != null) {
                result.startActivity(activity);
            }
        }).addOnFailureListener(e -> MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage()));
    }

    /**
     * Moves parsing and validation off the caller's thread.
     */
    private void proceedPurchasesAsync(final PurchaseResultInfo itemList) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(() -> {
            proceedPurchase(itemList);
        });
    }

    private void proceedPurchase(PurchaseResultInfo itemList) {
        MRGSLog.function();

        InAppPurchaseData purchaseData;

        // Unparsable purchase data fails with code 3, using the product of the current request
        // when one exists.
        try {
            purchaseData = new InAppPurchaseData(itemList.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            String productId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "" + e);
            requestFail(error, getProductInfo(productId), false);
            return;
        }

        // Purchase states: Integer.MIN_VALUE initialized, 0 purchased, 3 pending
        switch (purchaseData.getPurchaseState()) {
            case Integer.MIN_VALUE:
            case 3:
                purchasePending(purchaseData, itemList);
                break;

            case 0:
                purchaseComplete(purchaseData, itemList);
                break;

            default:
                // Any other state fails with code 0 and the state value in the message.
                final MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase state: " + purchaseData.getPurchaseState());
                requestFail(error, getProductInfo(purchaseData.getProductId()), false);
                break;
        }

    }

    /**
     * For a purchased item, the shared product object in the map gets the order id, raw data and
     * token, so later getProductInfo calls show them. An order already sent for the current user
     * goes straight to the delegate; otherwise the result is kept and the receipt is sent for
     * validation.
     */
    private void purchaseComplete(InAppPurchaseData item, final PurchaseResultInfo itemList) {
        MRGSLog.function();

        String sku = item.getProductId();
        final Optional<HuaweiBillingProduct> product = getProductInfoInternal(sku);

        if (product.isPresent()) {
            HuaweiBillingProduct skuDetails = product.get();

            skuDetails.transactionId = item.getOrderID();
            skuDetails.rawPurchaseInfo = itemList.getInAppPurchaseData();
            skuDetails.purchaseToken = item.getPurchaseToken();

            final String rawPurchaseResult = itemList.getInAppPurchaseData();
            final String signature = itemList.getInAppDataSignature();
            final String developerPayload = payloads.getPayload(sku).orElse("");
            logPurchase(rawPurchaseResult, signature, developerPayload);

            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(item.getOrderID());
            transaction.setRawPurchaseResult(rawPurchaseResult);
            transaction.setSignature(signature);

            final Optional<MRGSBankPurchaseResult> purchaseResult = Optional.of(new BankPurchaseResult(skuDetails.getSku(), skuDetails, transaction, developerPayload));

            // The check is keyed by order id and current user id, with "" when no user is signed
            // in.
            boolean hasTransaction = transactions.isTransactionSent(transaction.getTransactionId(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            if (hasTransaction) {
                callPurchaseSuccessfulDelegate(purchaseResult);
            } else {
                // First need to validate receipt with server
                currentPurchaseResult = purchaseResult;
                sendRequestToServer(item, itemList, skuDetails, developerPayload);
            }
        } else {
            // A purchased sku that is not in the loaded map fails with code 3, and its product is
            // null.
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Ошибка при покупке item is null");
            requestFail(error, getProductInfo(sku), false);
        }
    }

    /**
     * Pending purchases go to the delegate at once, without validation. The transaction carries
     * the order id and signature but no raw data, and an unloaded sku gets a placeholder product.
     */
    private void purchasePending(InAppPurchaseData item, final PurchaseResultInfo itemList) {
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(item.getOrderID());
        transaction.setSignature(itemList.getInAppDataSignature());

        String productId = item.getProductId();
        final Optional<HuaweiBillingProduct> product = getProductInfoInternal(productId);
        final MRGSBillingProduct skuDetail = product.isPresent() ? product.get() : new BillingProduct(productId);
        final String developerPayload = payloads.getPayload(productId).orElse("");

        BankPurchaseResult result = new BankPurchaseResult(productId, skuDetail, transaction, developerPayload);
        callPurchasePendingDelegate(result);
    }

    /**
     * Does nothing when the sku already awaits the server's answer, so a second delivery of the
     * same sku sends nothing until that answer arrives.
     */
    private void sendRequestToServer(InAppPurchaseData item, final PurchaseResultInfo itemList, HuaweiBillingProduct skuDetails, String developerPayload) {
        if (!productsOnVerification.contains(item.getProductId())) {
            final MRGSMap transactionReceipt = new MRGSMap()
                    .addObject("signature", itemList.getInAppDataSignature())
                    .addObject("data", itemList.getInAppPurchaseData());

            String dataJsonString = MRGSJson.stringWithMap(transactionReceipt);

            long priceMicros = skuDetails.getProductInfo().getMicrosPrice();
            String priceCurrencyCode = skuDetails.getProductInfo().getCurrency();

            MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
            // Передаем только если заполнены оба параметра
            if (priceMicros > 0 && !MRGSStringUtils.isEmpty(priceCurrencyCode)) {
                // For example, 1,990,000 micros with a currency code gives a price of 1.99. Zero
                // micros or an empty currency falls back to the product's stored price.
                params2Send.setPrice(1.0e-6 * priceMicros, priceCurrencyCode);
            } else {
                params2Send.setPrice(skuDetails.price);
            }

            params2Send.setProductDescription(skuDetails.description)
                    .setProductTitle(skuDetails.title)
                    .setProductSku(skuDetails.sku)
                    .setTransactionReceipt(dataJsonString)
                    .setTransactionId(item.getOrderID())
                    .setDeveloperPayload(developerPayload)
                    .setBilling(getBillingName());
            if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                params2Send.setCarrierId(envReadyResult.getCarrierId());
            }

            // Consumables prefer the user stored with the payload, falling back to the current user
            if (skuDetails.type.equals("cons")) {
                params2Send.setUserId(payloads.retrieveUserFromPayload(skuDetails.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            params2Send.setProductType(skuDetails.type);

            // priceMicros is narrowed to int here, so only values up to 2,147,483,647 micros pass
            // through unchanged.
            params2Send.setHuaweiPurchaseInfo(skuDetails.sku, item.getOrderID(), skuDetails.type, (int) priceMicros, skuDetails.getCurrency());

            MRGSLog.vp("billing params2Send = " + params2Send.build());

            // Marked before buffering, so repeat calls for this sku are skipped until
            // requestSuccess or requestFail removes it.
            productsOnVerification.add(skuDetails.getSku());

            // Sending is asynchronous; the server's answer comes back later through requestSuccess
            // or requestFail.
            MRGSTransferManager.addToSendingBuffer(params2Send);
            MRGSLog.d("Product info was send");
        }
    }

    private void logPurchase(String rawPurchaseResult, String signature, String developerPayload) {
        MRGSLog.vp("purchaseData = " + rawPurchaseResult);
        MRGSLog.vp("dataSignature = " + signature);
        MRGSLog.vp("payload = " + developerPayload);
    }

    /** Call this for consumables */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct skuDetails) {

        // Fetch the owned purchases first to consume with fresh purchase data
        MRGSLog.function();
        // Lists owned purchases of the same price type and takes the first entry whose item id
        // equals the sku, reading the item and data lists as parallel by index. A parse failure
        // still stops the search, and the purchase is then reported as failed.
        MRGSThreadUtil.invokeInBackground(() -> {

            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(ProductTypeMapper.toTypeCode(skuDetails.type));

            Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(req);
            task.addOnSuccessListener(result -> {

                if (result == null || result.getInAppPurchaseDataList() == null) {
                    requestFail(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: result is empty"), skuDetails, false);
                    return;
                }

                InAppPurchaseData inAppPurchaseData = null;
                for (int i=0; i<result.getInAppPurchaseDataList().size(); i++) {
                    if (skuDetails.sku.equals(result.getItemList().get(i))) {
                        try {
                            inAppPurchaseData = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                        } catch (Exception e) {
                            MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                        }

                        break;
                    }
                }

                if (inAppPurchaseData != null) {
                    consumeBoughtItemAsync(skuDetails, inAppPurchaseData);
                } else {
                    requestFail(MRGSBillingError.HuaweiError(1, "inAppPurchaseData, inAppPurchaseData is null "), skuDetails, false);
                }
            }).addOnFailureListener(e -> requestFail(MRGSBillingError.HuaweiError(1, "consumeBoughtItemAsync(item), failed: " + e), skuDetails, false));
        });
    }

    /**
     * Consumes by purchase token. Success reports the stored purchase result; failure uses the
     * store's status code when the exception carries one, and 1 otherwise.
     */
    private void consumeBoughtItemAsync(HuaweiBillingProduct skuDetails, InAppPurchaseData inAppPurchaseData) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
            billingClient.consumeOwnedPurchase(req).addOnSuccessListener(result -> {
                Log.i(TAG, "consumeOwnedPurchase success");
                callPurchaseSuccessfulDelegate(currentPurchaseResult);
            }).addOnFailureListener(e -> {
                MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                if (e instanceof IapApiException) {
                    IapApiException exception = (IapApiException) e;
                    int returnCode = exception.getStatusCode();
                    MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
                    requestFail(MRGSBillingError.HuaweiError(returnCode, e.getMessage()), skuDetails, false);
                } else {
                    requestFail(MRGSBillingError.HuaweiError(1, e.getMessage()), skuDetails, false);
                }
            });
        });
    }

    /** Call this for non_consumables and subscriptions */
    private void acknowledgeBoughtItemAsync(final HuaweiBillingProduct skuDetails) {
        MRGSLog.function();
        // Makes no acknowledge call. It re-reads owned purchases of the same type and reports
        // success only when the matching one is in state 0. When no owned purchase matches, it
        // returns without telling the delegate, and a running restore is not advanced.
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(ProductTypeMapper.toTypeCode(skuDetails.type));
            Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(req);
            task.addOnSuccessListener(result -> {
                if(result == null || result.getInAppPurchaseDataList() == null) {
                    final MRGSError error = MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: result is empty");
                    requestFail(error, skuDetails, false);
                    return;
                }
                List<InAppPurchaseData> list = new ArrayList<>();
                for(String itemDataString : result.getInAppPurchaseDataList()) {
                    try {
                        InAppPurchaseData itemData = new InAppPurchaseData(itemDataString);
                        list.add(itemData);
                    } catch(Exception e) {
                        MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                    }
                }
                // Purchase data that cannot be parsed has already been skipped, so only parsed
                // entries are searched.
                Optional<InAppPurchaseData> inAppPurchaseDataOptional = MRGSCollections.find(list, skuDetails.sku, (purchaseData, sku) -> purchaseData.getProductId().equals(sku));
                if(!inAppPurchaseDataOptional.isPresent()) {
                    return;
                }
                InAppPurchaseData inAppPurchaseData = inAppPurchaseDataOptional.get();
                if(inAppPurchaseData.getPurchaseState() == 0) {
                    callPurchaseSuccessfulDelegate(currentPurchaseResult);
                } else {
                    requestFail(MRGSBillingError.HuaweiError(inAppPurchaseData.getPurchaseState(), "onAcknowledgePurchaseResponse, state: " + inAppPurchaseData.getPurchaseState()), skuDetails, false);
                }
            }).addOnFailureListener(e -> requestFail(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e), skuDetails, false));
        });
    }

    /**
     * Queries owned purchases for the three price types one after another and gathers each data
     * string with its signature. The first failure stops the chain and reports an error, dropping
     * what was gathered.
     */
    private static class OwnedPurchasesCollector implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {

        private final Queue<Integer> types = new LinkedList<>();
        private final List<PurchaseResultInfo> validItems = new ArrayList<>();

        private final IapClient client;
        private final MRGSSkuDetailsListener listener;

        public interface MRGSSkuDetailsListener {
            void onSkuDetailsError(MRGSError mrgsError);

            void onSkuDetailsResponse(List<PurchaseResultInfo> items);
        }

        OwnedPurchasesCollector(IapClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;

            // Price types: consumable, non-consumable, subscription
            types.add(0);
            types.add(1);
            types.add(2);
        }

        void collect() {
            final Integer type = types.poll();
            if (type != null) {
                OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
                ownedPurchasesReq.setPriceType(type);
                Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(ownedPurchasesReq);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            // A null result or data list adds nothing, and the next type is still queried.
            if (result != null && result.getInAppPurchaseDataList() != null) {
                fillResult(result);
            }
            collect();
        }

        private void fillResult(OwnedPurchasesResult ownedPurchasesResult) {
            // Pairs data and signature by index, so the signature list must be at least as long as
            // the data list.
            for(int i=0; i<ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo purchaseResultInfo = new PurchaseResultInfo();
                purchaseResultInfo.setInAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(i));
                purchaseResultInfo.setInAppDataSignature(ownedPurchasesResult.getInAppSignature().get(i));
                validItems.add(purchaseResultInfo);
            }
        }
    }

    /**
     * Main failure path. It logs the error, sends its text unless skipSending is set, and builds a
     * result with the product's transaction and stored payload. A null product gives sku "".
     */
    private void requestFail(MRGSError error, MRGSBillingProduct product, boolean skipSending) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        if (!skipSending) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }
        final String sku = product != null ? product.getSku() : "";
        final MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        final Optional<String> payload = payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(sku, product, transaction, error, payload.orElse("")));
    }

    /**
     * The parameter is one validated product. Consumables are consumed; other types have their
     * order recorded for the current user before the owned-purchase check, so a later delivery of
     * the same order goes straight to success.
     */
    private void requestSuccess(HuaweiBillingProduct products) {
        MRGSLog.function(true);
        final String currentUser = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");

        if (products.getType().equals("cons")) {
            consumeBoughtItemAsync(products);
        } else {
            transactions.saveTransaction(products.transactionId, currentUser);
            acknowledgeBoughtItemAsync(products);
        }
    }

}
