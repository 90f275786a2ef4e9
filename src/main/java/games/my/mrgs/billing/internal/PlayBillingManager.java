/*
 * Runs purchases against Google Play Billing for the surrounding billing framework. Every store
 * call goes through executeServiceRequest: when the client is connected and ready, the task is
 * posted to the UI thread. Otherwise the task is queued, connectToService starts one connection on
 * its own executor, and onBillingSetupFinished drains the queue whatever the setup outcome.
 * Results arrive in onPurchasesUpdated: successes are processed on a background thread, and
 * cancels and failures are reported; delivered purchases are then consumed or acknowledged by
 * product type. payloadStorage carries the developer payload by SKU, and pendingRequest holds the
 * last launched request so results can be attributed.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;
import com.android.billingclient.api.PurchasesUpdatedListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayBillingManager extends AbstractGoogleBilling implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * One thread serializes startConnection calls and keeps them off the caller's thread;
     * connectToService is the only place that uses it.
     */
    private final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();

    @NonNull
    final BillingClient billingClient;
    @NonNull
    final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Set only after a billing flow launches with OK. onPurchasesUpdated reads it to name the
     * product and payload on cancel or failure. Volatile because it is written and read from
     * different threads.
     */
    volatile PurchaseContext<BillingProductDetails> pendingRequest = null;

    /**
     * Tasks waiting for a connection; a concurrent queue because tasks are added by callers while
     * onBillingSetupFinished may drain them from the connect executor thread.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingRequests = new ConcurrentLinkedQueue<>();

    /**
     * connecting blocks a second startConnection while one is in flight; both flags are reset on
     * disconnect and on every setup result.
     */
    private boolean connected;
    private boolean connecting;

    public PlayBillingManager(@NonNull Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null.");
        // The Play Billing library requires enablePendingPurchases before the client is built.
        // This instance gets purchase updates via setListener and connection callbacks via
        // startConnection.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /*
     Callbacks
     */

    @Override
    public final void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
        // Reconnects at once only while the app is active; otherwise the next
        // executeServiceRequest reconnects on demand.
        connecting = false;
        connected = false;
        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    @Override
    public final void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        connecting = false;
        // Any code other than OK leaves the manager disconnected, yet the queued tasks below still
        // run.
        connected = billingResult.getResponseCode() == BillingResponseCode.OK;
        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        }

        // Copying and clearing first means a task that queues itself again waits for the next
        // setup instead of feeding this loop.
        LinkedList<Runnable> tasks = new LinkedList<>(pendingRequests);
        pendingRequests.clear();
        while (!tasks.isEmpty()) {
            Runnable task = tasks.poll();
            // Tasks go to the UI thread here too, so a queued task runs on the same thread as one
            // executed directly.
            MRGSThreadUtil.runOnUiThread(task);
        }
    }

    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: " + "connected=" + connected + " connecting=" + connecting);
        // While a connection is pending, further requests only add to the queue.
        if (!connected && !connecting) {
            connecting = true;
            MRGSLog.d("MRGSBilling startConnection");
            connectExecutor.execute(() -> {
                try {
                    billingClient.startConnection(PlayBillingManager.this);
                } catch (Exception e) {
                    MRGSLog.error("MRGSBilling connection failed: " + e.getMessage(), e);
                    String debugMessage = e.getMessage();
                    if (MRGSStringUtils.isEmpty(debugMessage)) {
                        debugMessage = "Couldn't make the billing connection";
                    }
                    onBillingSetupFinished(BillingResult.newBuilder()
                            .setResponseCode(BillingResponseCode.ERROR)
                            .setDebugMessage(debugMessage)
                            .build());
                }
            });
        }
    }

    @Override
    public final void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (purchases != null) {
            // Tracking gets its own copy of the list before any handling.
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(billingResult.getResponseCode(), new ArrayList<>(purchases));
        }
        int responseCode = billingResult.getResponseCode();
        // OK with a null list does not count as success; it falls through to the failure branch
        // with code OK.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            if (purchases == null || purchases.isEmpty()) {
                // With no purchases, the product comes from the last launched request, or from a
                // placeholder named "unknown" if nothing was launched.
                onPurchaseCanceled(pendingRequest != null ? pendingRequest.getProduct() : new BillingProduct("unknown"), null);
            } else {
                for (Purchase purchase : purchases) {
                    // Only the first product of each purchase is used to find a loaded product;
                    // unknown SKUs get a bare BillingProduct.
                    String sku = purchase.getProducts().get(0);
                    MRGSBillingProduct product = findProduct(sku);
                    if (product == null) {
                        product = new BillingProduct(sku);
                    }
                    // On cancel the payload comes from pendingRequest, not from payloadStorage as
                    // on the success path.
                    String payload = pendingRequest != null ? pendingRequest.getDeveloperPayload() : null;
                    PurchaseTransaction transaction = new PurchaseTransaction(purchase, payload);
                    onPurchaseCanceled(product, transaction);
                }
            }
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = billingResult.getDebugMessage();
            // Prefers the store's debug text and otherwise uses the numeric code; e.g. code 6 with
            // empty debug text gives "onPurchasesUpdated with responseCode: 6".
            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                debugMessage = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                debugMessage = "onPurchasesUpdated with responseCode: " + responseCode;
            }
            MRGSError error = MRGSBillingError.google(responseCode, debugMessage);
            if (purchases == null || purchases.isEmpty()) {
                onPurchaseFailed(error, pendingRequest != null ? pendingRequest.getProduct() : new BillingProduct("unknown"), null);
            } else {
                for (Purchase purchase : purchases) {
                    String sku = purchase.getProducts().get(0);
                    MRGSBillingProduct product = findProduct(sku);
                    if (product == null) {
                        product = new BillingProduct(sku);
                    }
                    String payload = pendingRequest != null ? pendingRequest.getDeveloperPayload() : null;
                    PurchaseTransaction transaction = new PurchaseTransaction(purchase, payload);
                    onPurchaseFailed(error, product, transaction);
                }
            }
        }
    }

    @Override
    public final void deliverPurchase(@NonNull MRGSBillingProduct product, @Nullable BaseTransaction transaction) {
        // The casts assume this manager created both objects. Products typed "cons" are consumed
        // so they can be bought again; every other type, "subs" included, is acknowledged.
        BillingProductDetails productDetails = (BillingProductDetails) product;
        PurchaseTransaction playPurchaseTransaction = (PurchaseTransaction) transaction;
        if (productDetails.getType().equals("cons")) {
            consumeInBackground(playPurchaseTransaction, productDetails);
        } else {
            acknowledgeInBackground(playPurchaseTransaction, productDetails);
        }
    }

    @NonNull
    @Override
    public final HttpRequest createValidationRequest(@NonNull MRGSBillingProduct product, @NonNull BaseTransaction transaction) throws Exception {
        BillingProductDetails productDetails = (BillingProductDetails) product;
        PurchaseTransaction playPurchaseTransaction = (PurchaseTransaction) transaction;
        // Builds one entry per product in the purchase; title and price are added only for
        // products already loaded.
        HashSet<String> products = playPurchaseTransaction.getProducts();
        JSONArray productParams = new JSONArray();
        for (String skuDetails : products) {
            JSONObject productParam = new JSONObject();
            productParam.put("productId", skuDetails);
            BillingProductDetails billingProductDetails = (BillingProductDetails) findProduct(skuDetails);
            if (billingProductDetails != null) {
                productParam.put("title", billingProductDetails.getTitle());
                // Price and currency are left out when the purchased product's type is "subs".
                boolean isSubs = productDetails.getType().equals("subs");
                if (!isSubs) {
                    try {
                        // Micros are converted to currency units; e.g. "1990000" becomes 1.99. If
                        // the micros do not parse, the display price string is sent without a
                        // currency.
                        double micros = Double.parseDouble(billingProductDetails.getPriceMicros());
                        double price = micros * 1e-06;
                        productParam.put("price", price);
                        productParam.put("currency", billingProductDetails.getCurrency());
                    } catch (Exception e) {
                        productParam.put("price", billingProductDetails.getPrice());
                    }
                }
            }
            productParams.put(productParam);
        }

        JSONObject device = new JSONObject();
        device.put("deviceId", DeviceUtils.getDeviceIdBlocking());
        device.put("country", MRGSDevice.getInstance().getCountry());
        if (DeviceUtils.hasAdvertisingId()) {
            device.put("idfa", DeviceUtils.getAdvertisingId());
        }
        if (DeviceUtils.hasVendorId()) {
            device.put("idfv", DeviceUtils.getVendorId());
        }

        JSONObject user = new JSONObject();
        // For "cons" products the user id comes from the payload stored for the SKU, then the
        // current user, then an empty string; other types skip the payload.
        if (productDetails.getType().equals("cons")) {
            user.put("userId", payloadStorage.retrieveUserFromPayload(productDetails.getSku())
                    .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        } else {
            user.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }

        // The receipt pairs the signature with the raw purchase JSON and is serialized to a
        // string, so it is embedded as a string field, not as a nested object.
        MRGSMap transactionReceipt = new MRGSMap()
                .addObject("signature", playPurchaseTransaction.getSignature())
                .addObject("data", playPurchaseTransaction.getRawPurchaseResult());
        String receipt = MRGSJson.stringWithMap(transactionReceipt);

        JSONObject data = new JSONObject();
        data.put("productParams", productParams);
        data.put("device", device);
        data.put("user", user);
        // Purchase time is in milliseconds; integer division gives seconds, e.g. 1234567 becomes
        // 1234.
        data.put("createTime", playPurchaseTransaction.getPurchaseTime() / 1000L);
        data.put("transactionId", playPurchaseTransaction.getTransactionId());
        data.put("developerPayload", playPurchaseTransaction.getPayload());
        data.put("transactionReceipt", receipt);
        data.put("isSubscription", productDetails.getType().equals("subs"));

        if (DeviceUtils.hasAppsFlyerId()) {
            data.put("appsflyerId", DeviceUtils.getAppsFlyerId());
        }

        String appId = MRGSApplication.getInstance().getAppId();
        // The cast assumes MRGService's instance is an MRGServiceImpl; the host supplies the
        // payment URL for this app id.
        String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().paymentsGoogle(appId);

        return new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, data.toString()))
                .build();
    }

    private void proceedPurchasesAsync(List<Purchase> purchases) {
        // The list is copied before the background hop, so later changes to the caller's list do
        // not affect processing.
        LinkedList<Purchase> purchaseSnapshot = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchases(purchaseSnapshot));
    }

    private void proceedPurchases(LinkedList<Purchase> purchaseSnapshot) {
        MRGSError error;
        for (Purchase purchase : purchaseSnapshot) {
            String sku = purchase.getProducts().get(0);
            BillingProductDetails product = (BillingProductDetails) findProduct(sku);
            // The payload is looked up by the first product SKU and defaults to an empty string
            // when none was stored.
            String payload = payloadStorage.getPayload(purchase.getProducts().get(0)).orElse("");
            PurchaseTransaction transaction = new PurchaseTransaction(purchase, payload);
            // A purchase for a product that was never loaded is reported as an unknown-product
            // failure against a placeholder, and the loop goes on.
            if (product == null) {
                BillingProduct stubProduct = new BillingProduct(sku);
                error = MRGSBillingError.unknownProduct(sku);
                onPurchaseFailed(error, stubProduct, transaction);
                continue;
            }

            // PENDING purchases are reported without delivery, PURCHASED ones go to
            // onPurchaseSuccess, UNSPECIFIED_STATE fails with code 0, and any other state is
            // ignored.
            switch (purchase.getPurchaseState()) {
                case PurchaseState.PENDING:
                    BillingMetrics.logPendingEvent();
                    onPurchasePending(product, transaction);
                    break;
                case PurchaseState.UNSPECIFIED_STATE:
                    error = MRGSBillingError.MRGSBillingError(0,
                            "proceedPurchase UNSPECIFIED_STATE");
                    onPurchaseFailed(error, product, transaction);
                    break;
                case PurchaseState.PURCHASED:
                    onPurchaseSuccess(product, transaction);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final boolean isBillingAvailable(@NonNull Context ignored) {
        // The Context is unused; availability depends only on connection state.
        return isBillingAvailable();
    }

    private boolean isBillingAvailable() {
        // Needs both this manager's flag from onBillingSetupFinished and the client's own ready
        // state.
        boolean isAvailable = connected && billingClient.isReady();
        MRGSLog.d("MRGSBilling isBillingAvailable: " + isAvailable);
        return isAvailable;
    }

    @Override
    public final void isBillingAvailable(@NonNull Context ignored, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        // When already available, the callback is answered at once on the caller's thread.
        // Otherwise it waits for a connection attempt and is answered on the UI thread with the
        // resulting availability, which is false after a failed setup.
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
            return;
        }
        executeServiceRequest(() -> notifyAvailabilityOnUi(callback));
    }

    private void notifyAvailabilityOnUi(@Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        MRGSThreadUtil.runOnUiThread(() -> notifyAvailability(callback));
    }

    private void notifyAvailability(@Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable());
        }
    }

    @Override
    public final void loadProducts(Set products) {
        // The raw Set is passed on as is; fetchProducts reads each element as a pair whose first
        // value is the SKU.
        executeServiceRequest(() -> fetchProducts(products));
    }

    private void fetchProducts(Set<MRGSPair<String, String>> products) {
        new ProductDetailsCollector(billingClient, products).collect(new Collector.ResultCallback<List<BillingProductDetails>>() {
            @Override
            public void onSuccess(List<BillingProductDetails> loaded) {
                // e.g. request {a, b, c}, and the store returns a and c: returned is {a, c} and
                // absent is [b].
                HashSet<String> returned = new HashSet<>();
                for (MRGSBillingProduct product : loaded) {
                    returned.add(product.getSku());
                }
                // requested products that were not returned by the store
                LinkedList<String> absent = new LinkedList<>();
                for (MRGSPair<String, String> product : products) {
                    if (!returned.contains(product.first)) {
                        absent.add(product.first);
                    }
                }
                onProductsLoaded(loaded, absent);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                PlayBillingManager.this.onProductsLoadingFailed(error);
            }
        });
    }

    @Override
    public final void startPurchase(Activity activity, @NonNull PurchaseContext request) {
        // A non-empty old subscription id turns the purchase into a subscription change, which
        // requires the old product's details to be loaded already.
        String oldSubscription = request.getOriginalRequest().getOldSubscriptionId();
        if (MRGSStringUtils.isNotEmpty(oldSubscription)) {
            BillingProductDetails oldDetails = (BillingProductDetails) findProduct(oldSubscription);
            if (oldDetails == null) {
                MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                        "Couldn't change subscription, cause: old subscription ('" + oldSubscription + "') " +
                                "wasn't loaded. Please load the product before to interact with it");
                onPurchaseFailed(error, request.getProduct(), null);
                return;
            }
            // The change task queries the old purchase and launches the flow itself; the payload
            // is stored only after that launch succeeds.
            executeServiceRequest(new SubscriptionChangeTask(this, oldDetails, request, activity));
        } else {
            storePayloadAndLaunch(activity, request);
        }
    }

    private void storePayloadAndLaunch(Activity activity, PurchaseContext<BillingProductDetails> request) {
        BillingProductDetails product = request.getProduct();
        String sku = product.getSku();
        String developerPayload = request.getDeveloperPayload();
        // Stored before launch and keyed by SKU, so proceedPurchases and restore can find the
        // payload for this product's result.
        payloadStorage.putPayload(sku, developerPayload);
        executeServiceRequest(() -> launchBillingFlow(product, request, activity));
    }

    private void launchBillingFlow(
            BillingProductDetails details,
            PurchaseContext request,
            Activity activity
    ) {
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details.getOriginalProduct())
                .setOfferToken(details.getOfferToken())
                .build();

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams));
        String userId = request.getUserId();
        String accountId = request.getOriginalRequest().getObfuscatedAccountId();
        if (MRGSStringUtils.isEmpty(accountId)) {
            accountId = MRGS.md5(userId);
        }
        if (MRGSStringUtils.isNotEmpty(accountId)) {
            builder.setObfuscatedAccountId(accountId);
        }
        String profileId = request.getOriginalRequest().getObfuscatedProfileId();
        // A profile id is set only together with an account id.
        if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(profileId)) {
            builder.setObfuscatedProfileId(profileId);
        }

        BillingMetrics.logPurchasingEvent();
        BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
        // pendingRequest is recorded only when the flow actually launched; the outcome then
        // arrives in onPurchasesUpdated.
        if (result.getResponseCode() == BillingResponseCode.OK) {
            this.pendingRequest = request;
            return;
        }
        String debugMessage = result.getDebugMessage();
        String message = MRGSStringUtils.isNotEmpty(debugMessage)
                ? "launchBillingFlow with debugMessage: " + debugMessage
                : "launchBillingFlow with responseCode: " + result.getResponseCode();
        // A failed launch is reported with no transaction, since no purchase exists yet.
        onPurchaseFailed(MRGSBillingError.google(result.getResponseCode(), message), details, null);
    }

    @Override
    public final void openSubscriptionManager(@NonNull Activity activity) {
        String template = "https://play.google.com/store/account/subscriptions?package=%s";
        String url = String.format(template, activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    @Override
    public final void redeemPromoCode(@NonNull String code) {
        // Without a current activity the method returns and the code is not redeemed.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }

        String template = "https://play.google.com/redeem?code=%s";
        String url = String.format(template, code);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    @Override
    public final void startRestore() {
        // Restore waits for a connection like any other store call; the query then moves to a
        // background thread.
        executeServiceRequest(this::queryPurchasesInBackground);
    }

    final void executeServiceRequest(@NonNull Runnable task) {
        // Both paths end on the UI thread: posted directly here, or posted by
        // onBillingSetupFinished after connecting.
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(task);
        } else {
            pendingRequests.add(task);
            connectToService();
        }
    }

    private void queryPurchasesInBackground() {
        MRGSThreadUtil.invokeInBackground(this::queryPurchases);
    }

    private void queryPurchases() {
        // Both in-app and subscription purchases are restored and handed to wrapPurchases.
        PurchaseRestorer.create(billingClient, Arrays.asList("inapp", "subs"))
                .restore(this::wrapPurchases);
    }

    private void consumeInBackground(PurchaseTransaction transaction, BillingProductDetails product) {
        MRGSThreadUtil.invokeInBackground(() -> consumePurchase(transaction, product));
    }

    private void consumePurchase(PurchaseTransaction transaction, BillingProductDetails product) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(transaction.getPurchaseToken())
                        .build();

        // Consumption completes in the callback. Success goes through handlePurchaseSuccess;
        // failure is reported with the transaction attached.
        billingClient.consumeAsync(consumeParams, (result, token) -> onConsumeResponse(product, transaction, result, token));
    }

    private void onConsumeResponse(BillingProductDetails product, PurchaseTransaction transaction, BillingResult result, String token) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            handlePurchaseSuccess(product, transaction);
        } else {
            MRGSError error = MRGSBillingError.google(result.getResponseCode(), "consumeAsync with error: " + result);
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(error, product, transaction);
        }
    }

    private void acknowledgeInBackground(PurchaseTransaction transaction, BillingProductDetails product) {
        MRGSThreadUtil.invokeInBackground(() -> acknowledgePurchase(transaction, product));
    }

    private void acknowledgePurchase(PurchaseTransaction transaction, BillingProductDetails product) {
        // A purchase already acknowledged skips the store call and completes directly.
        if (transaction.isAcknowledged()) {
            handlePurchaseSuccess(product, transaction);
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(transaction.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, result -> onAcknowledgeResponse(product, transaction, result));
    }

    private void onAcknowledgeResponse(BillingProductDetails product, PurchaseTransaction transaction, BillingResult result) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            handlePurchaseSuccess(product, transaction);
        } else {
            MRGSError error = MRGSBillingError.google(result.getResponseCode(),
                    "onAcknowledgePurchaseResponse with error: " + result);
            // Acknowledge failures use the same metric as consume failures.
            BillingMetrics.logConsumingFailedEvent();
            onPurchaseFailed(error, product, transaction);
        }
    }

    private void wrapPurchases(List<Purchase> purchases) {
        ArrayList<BaseTransaction> transactions = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Each restored purchase gets the payload stored under its first product SKU, or an
            // empty string.
            String payload = payloadStorage.getPayload(purchase.getProducts().get(0)).orElse("");
            transactions.add(new PurchaseTransaction(purchase, payload));
        }
        onTransactionsRestored(transactions);
    }
}
