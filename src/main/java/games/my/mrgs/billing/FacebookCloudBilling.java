/*
 * Implements store billing on top of the Facebook cloud-gaming InAppPurchaseLibrary. Product loads
 * check service readiness, fetch the catalog through ProductCollector, cache items by SKU in
 * products, and report to the delegate, optionally starting a restore. A purchase goes from
 * buyItemInternal to InAppPurchaseLibrary.purchase, then onPurchasesUpdated, then
 * purchaseComplete, which either reports at once for an already-recorded transaction or queues a
 * receipt check. The check's answer arrives through requestSuccess/requestFail; success leads to
 * consumption, and only then is the delegate told. Delegate calls are posted to the UI thread, and
 * restores replay owned purchases through the same purchaseComplete path.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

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
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.JsonBillingProduct;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PurchaseRecord;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {

    private static final String TAG = FacebookCloudBilling.class.getSimpleName();
    /**
     * Error code that onPurchasesUpdated treats as a user cancellation, sending it to the cancel
     * delegate instead of the failure path.
     */
    private static final int CODE_USER_CANCEL = 2581004;

    private final Context context;
    /**
     * Empty until setDelegate is called; every call*Delegate helper checks isPresent, so events
     * with no delegate are dropped without error.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * When true, each successful product load ends by calling restoreTransaction from
     * callLoadProductsFinishedDelegate.
     */
    private boolean autoRestoreTransactions;
    /**
     * Cached catalog keyed by SKU; entries are only added or replaced by a later load of the same
     * SKU, never removed, and purchaseComplete mutates the cached objects in place.
     */
    private final Map<String, JsonBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Set by restoreTransaction before its async work and cleared on failure, on an empty result,
     * or when callTransactionRestoreCompleteIfNeed drains the queue; while set, new restore calls
     * return early.
     */
    private volatile boolean isRestoreTransactionRunning;
    /**
     * Owned purchases being replayed; its size is used as a countdown of outstanding
     * success/failure reports, not matched to specific purchases.
     */
    private final ConcurrentLinkedQueue<PurchaseRecord> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Latest purchase request, kept so the server failure callback can fall back to its SKU when
     * none is supplied.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Single slot for the result built in purchaseComplete before verification; the consume
     * callbacks report whatever it holds when they finish, so only the most recent purchase is
     * kept.
     */
    private Optional<MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();
    /**
     * Records (transactionId, userId) pairs already sent; purchaseComplete skips server
     * verification for a pair found here, and non-consumables are saved after consumption.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Callers waiting on the one in-flight onReady check; guarded by its own monitor and drained
     * all at once when the library answers.
     */
    private final List<BiConsumer<Boolean, String>> checkBillingCallbacks = new ArrayList<>();
    private volatile boolean isBillingAvailableRunning = false;
    /**
     * SKUs whose receipt has been queued for validation; sendRequestToServer sends nothing for a
     * SKU already listed, and the server answer removes it (or clears all for an unknown SKU).
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Developer payloads stored per SKU at buy time, read back for failed results and, for
     * consumables, to recover the user id sent with the receipt.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    FacebookCloudBilling(@NonNull final Context context) {
        this.context = context;
    }

    @SuppressWarnings("unused")
    public static FacebookCloudBilling newInstance() {
        // Builds an instance bound to the application context from MRGService rather than an
        // activity.
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    private void addProductInfo(JsonBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // A later catalog item with the same SKU replaces the earlier one.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @Override
    public void requestProductsInfo(@NonNull MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        // An empty request fails immediately with InvalidProductIdentifier, without contacting the
        // library.
        if (productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "productsRequest with empty products")
            ));
            return;
        }

        // Readiness is checked first; when unavailable, the library's response text is used as the
        // message if present, otherwise a default text.
        isBillingAvailable(context, (available, message) -> {
            if (!available) {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(1,
                                message == null ? "requestProductsInfoWithRequest failed, case service unavailable" : message)
                ));
                return;
            }

            ProductCollector productCollector = new ProductCollector(context, productsRequest);
            productCollector.collect(new Collector.ResultCallback<List<JsonBillingProduct>>() {
                @Override
                public void onFailed(@NonNull MRGSError error) {
                    callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                }

                @Override
                public void onSuccess(List<JsonBillingProduct> result) {
                    // Every catalog item is cached, including items that were not in the request,
                    // since the catalog call returns the whole store.
                    for (JsonBillingProduct item : result) {
                        addProductInfo(item);
                    }

                    // Requested SKUs missing from the catalog are reported as invalid; e.g.
                    // request {A, B} with catalog {A, C} gives valid items [A, C] and productsBad
                    // [B].
                    final List<String> productsBad = new LinkedList<>();
                    final Set<String> skuStored = new HashSet<>();
                    for (JsonBillingProduct item : result) {
                        skuStored.add(item.getSku());
                    }
                    for (MRGSPair<String, String> item : productsRequest.getItems()) {
                        if (!skuStored.contains(item.first)) {
                            productsBad.add(item.first);
                        }
                    }

                    final MRGSBankProductsResponse response = BankProductsResponse.newInstance(result, productsBad);
                    callLoadProductsFinishedDelegate(response);
                }
            });
        });
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate bankDelegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(bankDelegate);
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * An empty Optional, e.g. when currentPurchaseResult was never set, returns without any
     * delegate call and without advancing the restore countdown.
     */
    private void callPurchaseSuccessfulDelegate(@Nullable Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResultOptional) {
        if (!purchaseResultOptional.isPresent())
            return;
        MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = purchaseResultOptional.get();

        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            // Runs after the delegate on the UI thread, so each reported success counts down one
            // restored purchase.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Unlike the success and failure helpers, cancellation does not advance the restore countdown.
     */
    private void callPurchaseCanceledDelegate(MRGSBankPurchaseResult purchaseResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(purchaseResult);
            }
        });
    }

    private void callLoadProductsFinishedDelegate(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // Read on the UI thread after the delegate has seen the products, so a restore starts
            // only once the catalog is cached.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(MRGSBankProductsResponse bankProductsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(bankProductsResponse);
            }
        });
    }

    /**
     * Outside a restore this does nothing. During one, each report removes one queue entry
     * regardless of which purchase it was; e.g. with three restored purchases, the third report
     * clears the flag and fires completion.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (isRestoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    @Override
    public boolean isBillingAvailable(@NonNull Context context) {
        // Only checks that the library class is on the classpath; whether the service is actually
        // ready is decided by the async overload.
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();

        if (callback != null) {
            // Adapts to the internal check and drops the message; a null callback means no check
            // is started.
            isBillingAvailable(context, (isBillingAvailable, message) -> callback.onAvailable(isBillingAvailable));
        }
    }

    /**
     * Coalesces concurrent checks: callbacks queue up, and only the caller that finds the running
     * flag false starts onReady. E.g. two calls before the answer share one request and both
     * receive the same result.
     */
    private void isBillingAvailable(@NonNull Context context, BiConsumer<Boolean, String> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        synchronized (checkBillingCallbacks) {
            checkBillingCallbacks.add(resultCallback);
        }

        if (!isBillingAvailableRunning) {
            isBillingAvailableRunning = true;
            InAppPurchaseLibrary.onReady(context, response -> {
                MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                List<BiConsumer<Boolean, String>> callbacks;
                // Snapshot and clear under the lock, then invoke outside it, so a callback that
                // starts a new check queues for a fresh onReady instead of joining the finished
                // one.
                synchronized (checkBillingCallbacks) {
                    callbacks = new ArrayList<>(checkBillingCallbacks);
                    checkBillingCallbacks.clear();
                    isBillingAvailableRunning = false;
                }

                // On an error every waiter gets false with the response text; the error is also
                // written to the pay log and sent, and any throwable from that logging is caught
                // so the callbacks above are unaffected.
                if (response.getError() != null) {
                    for (BiConsumer<Boolean, String> callback : callbacks) {
                        callback.accept(false, response.toString());
                    }
                    try {
                        MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);
                        MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
                    } catch (Throwable th) {
                        MRGSLog.error(th.toString());
                    }
                } else {
                    final JSONObject jsonResponse = response.getJSONObject();
                    // The response should be empty if service available
                    final boolean isBillingAvailable = jsonResponse != null && jsonResponse.length() == 0;
                    for (BiConsumer<Boolean, String> callback : callbacks) {
                        callback.accept(isBillingAvailable, null);
                    }
                }
            });
        }
    }

    @Override
    public void buyItem(String productSKU) {
        MRGSLog.function();
        // No payload is passed as an empty string, not null.
        buyItem(productSKU, "");
    }

    @Override
    public void buyItem(String productSKU, String developerPayload) {
        MRGSLog.function();
        // With no product, requestFail reports an empty SKU and looks up no stored payload.
        if (productSKU == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"),
                    null
            );
            return;
        }
        MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(productSKU, developerPayload);
        buyItemInternal(purchaseRequest);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so callers cannot change the cache through the list.
        return new ArrayList<>(products.values());
    }

    @Override
    public void openSubscriptionManager(Activity context) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @SuppressWarnings("unused")
    @Override
    public void redeemPromoCode(String promoCode) {
        // Not supported
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productSKU) {
        return getProductInfoInternal(productSKU).orElse(null);
    }

    /**
     * Empty for a null SKU or one not loaded by requestProductsInfo; buying, completion and server
     * answers all depend on this lookup.
     */
    private Optional<JsonBillingProduct> getProductInfoInternal(String productSKU) {
        MRGSLog.function();
        JsonBillingProduct productInfo = null;
        if (productSKU != null && products.containsKey(productSKU)) {
            productInfo = products.get(productSKU);
            MRGSLog.d("getProductInfoInternal item is: " + productInfo);
            return Optional.ofNullable(productInfo);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.ofNullable(productInfo);
    }

    private void logPurchase(String signature, String payload) {
        String strSIGN = "dataSignature = " + signature;
        MRGSLog.vp(strSIGN);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Logs the failure and sends it to the pay-log server, then reports a failed result carrying
     * the product's SKU (or empty) and its stored payload (or empty). Because it goes through
     * callPurchaseFailedDelegate, it also counts down a running restore.
     */
    private void requestFail(@Nullable MRGSError error, @Nullable MRGSBillingProduct product) {
        MRGSLog.function(true);

        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String productSKU = "";
        if (product != null) {
            productSKU = product.getSku();
        }
        final MRGSBankTransaction bankTransaction = BillingUtils.toTransaction(product);
        final Optional<String> developerPayload = this.payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(
                productSKU, product, bankTransaction, error, developerPayload.orElse("")));
    }

    /**
     * A validated purchase is not reported yet; reporting waits until the library confirms
     * consumption.
     */
    private void requestSuccess(@NonNull JsonBillingProduct product) {
        MRGSLog.function(true);
        consumeBoughtItemAsync(product);
    }

    private void userCanceledPurchases(JsonBillingProduct product, FacebookRequestError error) {
        MRGSLog.function();

        final MRGSError resultError = MRGSBillingError.facebookError(error.getErrorCode(),
                "User canceled purchase");
        // The cancel result takes the payload from the product object, not from the payload
        // storage used by the failure path.
        callPurchaseCanceledDelegate(new BankPurchaseResult(product.getSku(), product, resultError, product.developerPayload));
    }

    private void proceedPurchase(final PurchaseRecord purchaseRecord) {
        MRGSLog.function();
        purchaseComplete(purchaseRecord);
    }

    /**
     * Copies the payment id, raw JSON and purchase token from the record into the cached product;
     * the token stored here is the one consumePurchase later uses.
     */
    private void purchaseComplete(final PurchaseRecord purchaseRecord) {
        MRGSLog.function();

        String productSKU = purchaseRecord.getSku();
        Optional<JsonBillingProduct> opt = getProductInfoInternal(productSKU);
        if (opt.isPresent()) {
            JsonBillingProduct product = opt.get();

            product.transactionId = purchaseRecord.getPaymentId();
            product.rawPurchaseInfo = purchaseRecord.getOriginalPurchase().toString();
            product.purchaseToken = purchaseRecord.getPurchaseToken();

            String dataSignature = purchaseRecord.getSignedRequest();
            String payload = purchaseRecord.getDeveloperPayload();
            logPurchase(dataSignature, payload);

            BankTransaction bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(purchaseRecord.getPaymentId());
            bankTransaction.setRawPurchaseResult(purchaseRecord.getOriginalPurchase().toString());
            bankTransaction.setSignature(dataSignature);

            Optional<MRGSBankPurchaseResult> purchaseResult = Optional.of(new BankPurchaseResult(product.getSku(), product, bankTransaction, payload));

            String transactionId = bankTransaction.getTransactionId();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // Keyed per user, with an empty id when nobody is signed in. A recorded transaction
            // skips verification and is reported straight away; otherwise the result is parked in
            // currentPurchaseResult until consumption finishes.
            if (transactions.isTransactionSent(transactionId, userId)) {
                callPurchaseSuccessfulDelegate(purchaseResult);
            } else {
                currentPurchaseResult = purchaseResult;
                sendRequestToServer(product, purchaseRecord, payload);
            }
        } else {
            // Reached only when the SKU is not cached, so getProductInfo returns null here and the
            // failure carries no product.
            requestFail(
                    MRGSBillingError.MRGSBillingError(3,
                            "[MRGS] purchaseComplete failed, case product item is null"),
                    getProductInfo(productSKU)
            );
        }
    }

    private void sendRequestToServer(JsonBillingProduct product, PurchaseRecord purchaseRecord,
                                     String developerPayload) {
        // Builds the receipt-check request for the server; the answer comes back through the
        // OnPurchaseValidationListener methods below.
        if (!productsOnVerification.contains(product.getSku())) {
            MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);

            final String productPrice = purchaseRecord.getPrice();
            // Price is attached only when the record has a non-empty price string, parsed as a
            // double with the record's currency.
            if (MRGSStringUtils.isNotEmpty(productPrice)) {
                receipt.setPrice(Double.parseDouble(productPrice), purchaseRecord.getCurrency());
            }

            receipt.setProductDescription(product.getDescription())
                    .setProductTitle(product.getTitle())
                    .setProductSku(product.getSku())
                    .setTransactionReceipt(purchaseRecord.getSignedRequest())
                    .setTransactionId(purchaseRecord.getPaymentId())
                    .setDeveloperPayload(developerPayload)
                    .setBilling(getBillingName());

            // For consumables, the user saved with the SKU's payload is preferred, then the
            // current user, then an empty id; other types always use the current user.
            if (product.type.equals("cons")) {
                receipt.setUserId(payloads.retrieveUserFromPayload(purchaseRecord.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                receipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            receipt.setProductType(product.getType());

            MRGSLog.vp("billing params2Send = " + receipt.build());
            // Marked before queuing so a repeat completion of the same SKU, e.g. during a restore,
            // is not sent twice while this one is pending.
            productsOnVerification.add(purchaseRecord.getSku());
            MRGSTransferManager.addToSendingBuffer(receipt);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Checks run in a fixed order (known SKU, activity, signed-in user, payload size), and the
     * first failing check is reported. The activity is only checked; the purchase itself runs with
     * the stored context.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Set before validation, so even a rejected buy becomes the SKU fallback for server
        // failures.
        currentPurchaseRequest = Optional.of(purchaseRequest);
        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        Optional<JsonBillingProduct> productInfoOpt = getProductInfoInternal(purchaseRequest.getProductId());
        if (!productInfoOpt.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()));
            return;
        }
        JsonBillingProduct product = productInfoOpt.get();

        if (currentActivity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        final Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser, "[MRGS] BuyItem: current user is unknown! Payment is not available!"), product);
            return;
        }

        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit is counted in bytes of the default charset, not characters; e.g. 128 two-byte
        // characters are 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored before the readiness check, so the payload (possibly null) is kept per SKU even
        // if the purchase then fails.
        this.payloads.putPayload(purchaseRequest.getProductId(), developerPayload);

        isBillingAvailable(context, (isBillingAvailable, message) -> {
            if (!isBillingAvailable) {
                isRestoreTransactionRunning = false;
                requestFail(MRGSBillingError.MRGSBillingError(1,
                        message == null ? "buyItem failed, case service unavailable" : message),
                        product);
                return;
            }

            String productSku = product.getSku();
            String developerPayloadLocal = purchaseRequest.getDeveloperPayload().orElse(null);
            BillingMetrics.logPurchasingEvent();
            InAppPurchaseLibrary.purchase(context, productSku, developerPayloadLocal, response -> {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                onPurchasesUpdated(product, response);
            });
        });
    }

    /**
     * Handles the library's purchase answer in order: null response, library error (cancel code or
     * other failure), missing JSON, then parse and complete. Each branch logs its own metrics
     * event.
     */
    public void onPurchasesUpdated(JsonBillingProduct product, GraphResponse response) {
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            requestFail(MRGSBillingError.facebookError(1, "Purchase response is null"), product);
            return;
        }

        FacebookRequestError error = response.getError();
        if (error != null) {
            if (error.getErrorCode() == CODE_USER_CANCEL) {
                BillingMetrics.logCanceledEvent();
                userCanceledPurchases(product, error);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
            }
            return;
        }

        JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            requestFail(MRGSBillingError.facebookError(0, "purchase response is null"), product);
            return;
        }
        BillingMetrics.logPurchasedEvent();
        PurchaseRecord record = PurchaseRecord.parse(jPurchase);
        proceedPurchase(record);
    }

    /**
     * Looks up the purchase again among the library's purchases on a background thread; the first
     * record with a matching SKU is used, and entries that fail to parse are skipped.
     */
    private void consumeBoughtItemAsync(JsonBillingProduct product) {
        MRGSLog.function();

        MRGSThreadUtil.invokeInBackground(() -> InAppPurchaseLibrary.getPurchases(context, unconsumedPurchasesResponse -> {
            if (unconsumedPurchasesResponse == null) {
                requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                return;
            }
            FacebookRequestError error = unconsumedPurchasesResponse.getError();
            if (error != null) {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
                return;
            }

            PurchaseRecord unconsumed = null;
            JSONArray unconsumedArray = unconsumedPurchasesResponse.getJSONArray();
            if (unconsumedArray == null) {
                requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"), product);
                return;
            }

            for (int i = 0; i < unconsumedArray.length(); i++) {
                try {
                    JSONObject item = unconsumedArray.getJSONObject(i);
                    PurchaseRecord current = PurchaseRecord.parse(item);
                    if (product.getSku().equals(current.getSku())) {
                        unconsumed = current;
                        break;
                    }
                } catch (Throwable th) {
                    MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + th);
                }
            }

            if (unconsumed == null) {
                requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"), product);
                return;
            }

            // If the library already marks it consumed, no consume call is made; non-consumables
            // are recorded so a later completion for the same transaction and user skips
            // verification.
            if (unconsumed.isConsumed()) {
                if (!product.type.equals("cons")) {
                    // Remember non-consumable transactions as already sent
                    String transactionId = unconsumed.getPaymentId();
                    String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                    transactions.saveTransaction(transactionId, userId);
                }
                // Reports the single parked result from purchaseComplete, which may belong to a
                // later purchase if several overlap.
                callPurchaseSuccessfulDelegate(currentPurchaseResult);
            } else {
                consumeBoughtItemAsync(product, unconsumed);
            }
        }));
    }

    private void consumeBoughtItemAsync(JsonBillingProduct product, PurchaseRecord unconsumed) {
        MRGSLog.function();
        // Consumes with the token copied onto the cached product in purchaseComplete, not the
        // token of the record found above.
        MRGSThreadUtil.invokeInBackground(() -> InAppPurchaseLibrary.consumePurchase(context, product.purchaseToken, consumedPurchasesResponse -> {
            if (consumedPurchasesResponse == null) {
                requestFail(MRGSBillingError.facebookError(1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                return;
            }
            FacebookRequestError error = consumedPurchasesResponse.getError();
            if (error != null) {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                requestFail(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()),
                        product);
                return;
            }

            // Consumables are not recorded, so each new completion of one is verified with the
            // server again.
            if (!product.type.equals("cons")) {
                // Remember non-consumable transactions as already sent
                String transactionId = unconsumed.getPaymentId();
                String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                transactions.saveTransaction(transactionId, userId);
            }

            callPurchaseSuccessfulDelegate(currentPurchaseResult);
        }));
    }

    /**
     * Server confirmed the receipt for this SKU; only a SKU still in the cache proceeds to
     * consumption.
     */
    @Override
    public void requestSuccess(String answer, String sku, MRGSMap headers) {
        MRGSLog.function(true);

        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        Optional<JsonBillingProduct> productInfoOpt = getProductInfoInternal(sku);
        if (!productInfoOpt.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku);
            // Unknown product: reject all pending verifications
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(sku));
            return;
        }
        // Removing the SKU lets a later purchase of the same product be sent for verification
        // again.
        productsOnVerification.remove(sku);
        requestSuccess(productInfoOpt.get());
    }

    @Override
    public void requestFail(int error, String errorDescription, String productSku, MRGSMap headers) {
        // Fall back to the SKU of the latest purchase request
        if (productSku == null && currentPurchaseRequest.isPresent()) {
            productSku = currentPurchaseRequest.get().getProductId();
        }
        // A known SKU releases only its own pending verification, while an unknown or null SKU
        // clears the whole list and reports with no product.
        Optional<JsonBillingProduct> opt = getProductInfoInternal(productSku);
        if (opt.isPresent()) {
            productsOnVerification.remove(productSku);
        } else {
            productsOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(error, errorDescription),
                opt.isPresent() ? opt.get() : null);
    }

    @Override
    public void autoRestoreTransactions(boolean isSet) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (isSet ? "enabled" : "disabled"));
        autoRestoreTransactions = isSet;
    }

    /**
     * Runs only with a loaded catalog and no restore in progress; the flag is set before the async
     * readiness check, so repeated calls in that window return early. Failures are only logged,
     * and no delegate event is sent.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        isRestoreTransactionRunning = true;

        // Uses the public callback overload, which discards the library's message.
        isBillingAvailable(context, isBillingAvailable -> {
            if (!isBillingAvailable) {
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }

            // Drops entries left from an earlier restore so the countdown starts from this run's
            // purchases.
            purchasesToBeRestored.clear();
            // The collector gets a read-only view of the live cache to look up each purchase's
            // type.
            OwnedPurchasesCollector purchasesCollector = new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products));
            purchasesCollector.collect(new Collector.ResultCallback<List<PurchaseRecord>>() {
                @Override
                public void onFailed(@NonNull MRGSError error) {
                    isRestoreTransactionRunning = false;
                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                }

                @Override
                public void onSuccess(List<PurchaseRecord> result) {
                    purchasesToBeRestored.addAll(result);
                    // Nothing owned means completion fires immediately.
                    if (purchasesToBeRestored.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        isRestoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    } else {
                        // Each purchase goes through the normal completion path, so delegate
                        // reports from it poll this queue; its weakly consistent iterator
                        // tolerates those removals without throwing.
                        for (PurchaseRecord purchase : purchasesToBeRestored) {
                            proceedPurchase(purchase);
                        }
                    }
                }
            });
        });
    }

    /**
     * Fetches the whole store catalog and attaches to each item the type given in the request,
     * keyed by SKU; catalog items that were not requested get a null type.
     */
    static final class ProductCollector implements Collector<List<JsonBillingProduct>> {

        private static final String TAG = "MRGSFacebookCloudBilling.ProductCollector";
        private final List<JsonBillingProduct> validItems;
        /**
         * Built from the request; a duplicate SKU keeps the type of its last occurrence.
         */
        private final Map<String, String> skusWithTypes = new TreeMap<>();
        private final Context context;
        /**
         * Assigned by collect(callback) before the library call, since both result paths use it.
         */
        private ResultCallback<List<JsonBillingProduct>> resultCallback;

        public ProductCollector(Context context, MRGSBankProductsRequest productsRequest) {
            this.context = context;
            this.validItems = new ArrayList<>(productsRequest.getItems().size());

            for (MRGSPair<String, String> item : productsRequest.getItems()) {
                skusWithTypes.put(item.first, item.second);
            }
        }

        /**
         * Entries that fail to parse are logged and skipped, so one bad entry does not fail the
         * load.
         */
        private void fillResult(JSONArray jsonArray) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    JSONObject item = jsonArray.getJSONObject(i);
                    JsonBillingProduct facebookProduct = JsonBillingProduct.fromJson(item);
                    facebookProduct.setType(skusWithTypes.get(facebookProduct.getSku()));
                    validItems.add(facebookProduct);
                } catch (Throwable th) {
                    MRGSLog.error(TAG + " error parse skuDetails: " + th);
                }
            }
        }

        private void onFailure(FacebookRequestError error) {
            MRGSLog.error(TAG + " error loading skuDetails." +
                    " Response message: " + error);
            resultCallback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        }

        private void onSuccess(JSONArray jsonArray) {
            // A missing array is still a success, with an empty list, so every requested SKU ends
            // up reported as invalid.
            if (jsonArray != null) {
                fillResult(jsonArray);
            }
            resultCallback.onSuccess(validItems);
        }

        @Override
        public void collect(ResultCallback<List<JsonBillingProduct>> callback) {
            this.resultCallback = callback;
            collect();
        }

        void collect() {
            InAppPurchaseLibrary.getCatalog(context, response -> {
                if (response.getError() != null) {
                    onFailure(response.getError());
                    return;
                }
                onSuccess(response.getJSONArray());
            });
        }
    }

    /**
     * Fetches the user's purchases and tags each with the type of the matching cached product.
     */
    static final class OwnedPurchasesCollector implements Collector<List<PurchaseRecord>> {

        private static final String TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";
        private final Map<String, JsonBillingProduct> availableProducts;
        private final Context context;
        private ResultCallback<List<PurchaseRecord>> resultCallback;

        public OwnedPurchasesCollector(Context context, Map<String, JsonBillingProduct> availableProducts) {
            this.context = context;
            this.availableProducts = availableProducts;
        }

        private void onFailure(FacebookRequestError error) {
            MRGSLog.error(TAG + " error loading transactions." +
                    " Response message: " + error);
            resultCallback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        }

        private void onSuccess(JSONArray jsonArray) {
            if (jsonArray != null) {
                resultCallback.onSuccess(parseResponse(jsonArray));
                return;
            }
            // No array is treated as an empty success, which makes the restore finish at once.
            resultCallback.onSuccess(new ArrayList<PurchaseRecord>());
        }

        private List<PurchaseRecord> parseResponse(JSONArray jsonArray) {
            final List<PurchaseRecord> validItems = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    JSONObject item = jsonArray.getJSONObject(i);
                    PurchaseRecord record = PurchaseRecord.parse(item);
                    // A purchase whose SKU is not in the cache throws here; the throwable is
                    // caught below, so that purchase is left out of the restore.
                    record.setType(availableProducts.get(record.getSku()).getType());
                    validItems.add(record);
                } catch (Throwable th) {
                    MRGSLog.error(TAG + " error parse skuDetails: " + th);
                }
            }
            return validItems;
        }

        @Override
        public void collect(ResultCallback<List<PurchaseRecord>> callback) {
            this.resultCallback = callback;
            collect();
        }

        private void collect() {
            // Library errors go to onFailed, which the restore only logs.
            InAppPurchaseLibrary.getPurchases(context, response -> {
                if (response.getError() != null) {
                    onFailure(response.getError());
                    return;
                }
                onSuccess(response.getJSONArray());
            });
        }
    }
}
