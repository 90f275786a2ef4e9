/*
 * Implements billing over the Amazon in-app purchasing SDK by registering itself as the
 * PurchasingListener. Purchases, product lookups and restores start with PurchasingService calls
 * and finish in the asynchronous onPurchaseResponse, onProductDataResponse and
 * onPurchaseUpdatesResponse callbacks. Each successful purchase or restored receipt goes to
 * sendRequestToServer, which queues a receipt check or, in sandbox mode, answers itself;
 * requestSuccess and requestFail then notify fulfillment and report to the delegate on the UI
 * thread. The steps share a product cache, a map from purchase request ids to products, a restore
 * map and a list of receipt ids under verification, while shared preferences map each receipt id
 * to its buyer's user id so restores can be attributed.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class AmazonBilling extends MRGSBilling implements PurchasingListener,
        OnPurchaseValidationListener {

    private static final String TAG = "AmazonBilling";
    private static final String PAYLOG_TAG = TAG + " ";
    /**
     * Preferences file mapping each receipt id to the user id that was current when the purchase
     * completed; written in purchaseComplete, read during restore, and cleared once the receipt's
     * server check ends.
     */
    private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";
    private static final String MANAGE_SUBSCRIPTION_URL
            = "https://www.amazon.com/yourmembershipsandsubscriptions";
    /**
     * Product cache lifetime of 5 minutes, i.e. 300000 ms; requestProductsInfoInternal refetches
     * once this much time has passed since the last successful product data response.
     */
    private static final long CACHE_EXPIRED_TIME =
            TimeUnit.MINUTES.toMillis(5);

    /**
     * Empty until setDelegate is called; every delegate call checks for presence, so events that
     * arrive with no delegate are dropped silently.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * When true, every finished product load, whether cached or fetched, starts restoreTransaction
     * from the UI thread.
     */
    private boolean autoRestoreTransactions;
    /**
     * Request id of the product data call issued for a restore; onProductDataResponse compares
     * against it to route the answer, and it is reset to null once used.
     */
    private RequestId restoreRequestId;
    /**
     * Stops restoreTransaction from overlapping itself; volatile because listener callbacks,
     * UI-thread runnables and the background restore task all read or write it.
     */
    private volatile boolean restoreTransactionRunning;

    /**
     * Product cache keyed by SKU, filled only from successful product data responses and never
     * cleared, so expired entries stay until they are overwritten.
     */
    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Receipts waiting to be restored, keyed by receipt id; filled by onPurchaseUpdatesResponse
     * and emptied when a restore fails or a receipt has no recorded user.
     */
    private final Map<String, RestoreInfo> purchasesToBeRestored = new ConcurrentHashMap<>();
    /**
     * Links each PurchasingService.purchase request id to the product being bought so
     * purchaseFailed can name the failed item; the entry is removed after the response.
     */
    private final Map<RequestId, MRGSBillingProduct> purchaseRequests = new ConcurrentHashMap<>();
    /**
     * Result of the latest live purchase awaiting server verification, reported by requestSuccess;
     * there is a single slot, so a later purchase replaces it.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> currentPurchaseResult = Optional.empty();

    /**
     * Time in ms of the last successful product data response; 0 means none yet, which makes the
     * cache count as expired.
     */
    private long mLastRequestTime = 0L;
    /**
     * Receipt ids whose server check is in flight; sendRequestToServer skips any receipt already
     * listed so that receipt is not queued twice.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records non-consumable transaction ids per user after a server success, which lets
     * purchaseComplete report an already-sent transaction without checking it again.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Developer payloads keyed by product id, stored at purchase time and read back when building
     * results and server requests.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Set later by the license check callback and false until then, so requests made before that
     * callback runs go to the server.
     */
    private boolean isSandbox = false;

    public static AmazonBilling newInstance() {
        // Always binds to the application context from MRGService rather than to an activity.
        return new AmazonBilling(MRGService.getAppContext());
    }

    private AmazonBilling(final Context context) {
        // Listener registration and the license check run on the UI thread; an exception is only
        // logged, which can leave the listener unregistered or the sandbox flag unset.
        MRGSThreadUtil.runOnUiThread(() -> {
            try {
                PurchasingService.registerListener(context, AmazonBilling.this);
                LicensingService.verifyLicense(context, response -> {
                    // Read once the license response arrives; sandbox mode holds only when the SDK
                    // mode name equals SANDBOX.
                    final String sdkMode = LicensingService.getAppstoreSDKMode();
                    isSandbox = AppstoreSDKModes.SANDBOX.name().equals(sdkMode);
                });
            } catch (Exception e) {
                MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", e);
            }
        });
    }

    @Override
    public void setDelegate(final MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback) {
        // A null callback is ignored; otherwise the answer comes synchronously on the caller's
        // thread.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Availability means only that the purchasing SDK classes are on the classpath; the
        // context is unused and no store connection is tried.
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // Views the store's subscription management page through an ACTION_VIEW intent, so the
        // activity must be non-null.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(MANAGE_SUBSCRIPTION_URL));
        activity.startActivity(intent);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestoreTransactions ? "enabled" : "disabled"));
        // Read when a product load finishes, so the flag affects only loads that finish after it
        // is set.
        this.autoRestoreTransactions = autoRestoreTransactions;
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    @Override
    public void buyItem(final String productIdentifier) {
        MRGSLog.function();
        // Passes a null payload, which buyItemInternal stores as no payload.
        buyItem(productIdentifier, null);
    }

    @Override
    public void buyItem(final String productIdentifier, final String developerPayload) {
        MRGSLog.function();
        // A null SKU is reported through the failed-purchase delegate with code 1 and no product
        // instead of being thrown.
        if (productIdentifier == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1, "Sku can not be null"), null);
            return;
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productIdentifier, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    private void buyItemInternal(final MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        // Counts the attempt for integration diagnostics before any check, so attempts that fail
        // are counted too.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        Activity activity = MRGService.getInstance().getCurrentActivity();

        // Only products already loaded by requestProductsInfo can be bought; an unknown id fails
        // with a placeholder BillingProduct that carries just that id.
        final MRGSBillingProduct item = getProductInfo(purchaseRequest.getProductId());
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()));
            return;
        } else {
            if (activity == null) {
                requestFail(MRGSBillingError.MRGSBillingError(
                        1, "[MRGS] BuyItem: activity is null"), item);
                return;
            }
            // A current user is required because the server check and the receipt-to-user record
            // both use the current user id.
            if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
                requestFail(MRGSBillingError.unknownUser(), item);
                return;
            }

            String stringPayload = purchaseRequest.getDeveloperPayload().orElse(null);
            // The limit counts bytes in the default charset, which is UTF-8 on Android, not
            // characters: 100 three-byte characters make 300 bytes and fail.
            if (stringPayload != null && stringPayload.getBytes().length > 255) {
                final String message = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)";
                requestFail(MRGSBillingError.MRGSBillingError(
                                1, message), item);
                return;
            }

            // Stored by product id, possibly as null, so a later purchase of the same product
            // replaces it; purchaseComplete, requestFail and restore read it back.
            payloads.putPayload(purchaseRequest.getProductId(), stringPayload);

            BillingMetrics.logPurchasingEvent();
            // The SDK returns a request id at once and delivers the result later to
            // onPurchaseResponse, which finds the product through this map.
            final RequestId purchaseRequestId = PurchasingService.purchase(item.getSku());
            purchaseRequests.put(purchaseRequestId, item);
        }
    }

    @Override
    public MRGSBillingProduct getProductInfo(final String itemId) {
        // Null or empty ids give null; otherwise this is a plain cache lookup that returns null
        // for a SKU not yet loaded.
        if (itemId == null || itemId.length() == 0) {
            return null;
        }

        if (products.containsKey(itemId)) {
            return products.get(itemId);
        }

        return null;
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so changes to the list do not touch the cache.
        return new ArrayList<>(products.values());
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        // A null or empty request is reported through onReceiveProductsError on the UI thread.
        if (productsRequest == null || productsRequest.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(
                    BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "productsRequest with empty products")));
            return;
        }

        final Set<String> productIds = new HashSet<>();
        // Only the first element of each pair is used as a product id, and duplicate ids collapse
        // in the set.
        for (MRGSPair pair : productsRequest.getItems()) {
            productIds.add((String) pair.first);
        }
        requestProductsInfoInternal(productIds);
    }

    private void requestProductsInfoInternal(final Set<String> productIds) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        boolean needRequest = false;
        // Fetches when the cache is empty, older than five minutes or missing a requested SKU; for
        // example, a cache filled at t = 0 with A and B answers a request for A at 2 min locally,
        // but a request for A at 6 min or for C at any time fetches again.
        if (products.isEmpty() || System.currentTimeMillis() > mLastRequestTime + CACHE_EXPIRED_TIME) {
            needRequest = true;
        } else {
            for (String sku : productIds) {
                if (!products.containsKey(sku)) {
                    needRequest = true;
                    break;
                }
            }
        }

        if (needRequest) {
            // The answer arrives in onProductDataResponse; its request id does not match
            // restoreRequestId, so it goes to onResponseForProductsInfo.
            PurchasingService.getProductData(productIds);
        } else {
            // A cache hit returns every cached product, not just the requested ones, and reports
            // no unavailable SKUs.
            final List<MRGSBillingProduct> productsList = new ArrayList<>(products.values());
            final List<String> unavailableSkus = Collections.emptyList();
            callLoadProductsFinishedDelegate(
                    BankProductsResponse.newInstance(productsList, unavailableSkus));
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // A restore needs loaded products; with an empty cache it returns without calling any
        // delegate, so no completion callback is made.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreTransactionRunning = true;
        // Old entries are dropped so that only receipts from this run are restored.
        purchasesToBeRestored.clear();

        // Passing true asks for all receipts from the start rather than only changes since the
        // last call; the answer arrives in onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void redeemPromoCode(String code) {
        // not supported
    }

    private static Context getContext() {
        return MRGService.getAppContext();
    }

    private void addProductInfo(final MRGSBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // Keyed by SKU, so a refetched product replaces the old object along with any
        // transactionId or rawPurchaseInfo set on it.
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    private void purchaseFailed(final PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        // Null if the request id is unknown; requestFail then reports an empty product identifier.
        final MRGSBillingProduct item = purchaseRequests.get(response.getRequestId());

        final MRGSError error;
        switch (status) {
            // An already-purchased product maps to code 1, while every other failure status maps
            // to code 3.
            case ALREADY_PURCHASED:
                error = MRGSBillingError.MRGSBillingError(1, "[Billing] Already purchased");
                break;
            case INVALID_SKU:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Invalid sku");
                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                break;
            case FAILED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                break;
            default:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
                break;
        }

        requestFail(error, item);
    }

    private void purchaseComplete(final PurchaseResponse response) {
        MRGSLog.function();

        // The receipt is tied to the current user first, so a later restore on this device can
        // send it under that user.
        saveReceiptUserInfo(response.getReceipt());

        String itemId = response.getReceipt().getSku();
        // The cast holds because the cache is filled only with items from productToPurchaseItem.
        final BillingProduct item = (BillingProduct) getProductInfo(itemId);
        if (item != null) {

            // A missing payload becomes an empty string here.
            final String payload = payloads.getPayload(itemId).orElse("");

            MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(response);
            // Written onto the cached product object, so later lookups of this SKU see the latest
            // purchase's transaction data.
            item.transactionId = transaction.getTransactionId();
            item.rawPurchaseInfo = transaction.getRawPurchaseResult();
            BankPurchaseResult result =
                    new BankPurchaseResult(itemId, item, transaction, payload);

            // A transaction already recorded for this user, which only happens for non-consumables
            // in requestSuccess, is reported as successful at once without a new server check.
            if (transactions.isTransactionSent(transaction.getTransactionId(),
                    MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                // server has received this transaction
                callPurchaseSuccessfulDelegate(Optional.of(result));
            } else {
                // Kept so requestSuccess can report it when verification succeeds; the receipt is
                // then sent under the current user id.
                currentPurchaseResult = Optional.of(result);
                sendRequestToServer(item, response.getReceipt(), response.getUserData(),
                        MRGSUsers.getInstance().getCurrentUserId(), payload);
            }

        } else {
            requestFail(MRGSBillingError.MRGSBillingError(3, "[Billing] MRGSPurchaseItem not found by sku: " + itemId), null);
        }
    }

    private void onResponseForProductsInfo(final ProductDataResponse response) {

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Map<String, Product> productsMap = response.getProductData();
                // Each returned product is converted, cached and listed in the response; unlike a
                // cache hit, only the returned products are listed.
                final List<BillingProduct> itemsList = new ArrayList<>(productsMap.size());
                for (Product product : productsMap.values()) {
                    final BillingProduct item = productToPurchaseItem(product);
                    itemsList.add(item);
                    addProductInfo(item);
                }

                // A null set of unavailable SKUs becomes an empty set, so the response never
                // carries null.
                final Set<String> unavailableSkus = response.getUnavailableSkus() != null
                        ? response.getUnavailableSkus() : new HashSet<String>();

                // The timestamp is refreshed only on success, so after a failed fetch a stale
                // cache still forces the next request to fetch.
                mLastRequestTime = System.currentTimeMillis();
                callLoadProductsFinishedDelegate(
                        BankProductsResponse.newInstance(itemsList, unavailableSkus));

                break;

            default:
                // A failure status is reported with code 3 and the status ordinal in the text; the
                // cache and its timestamp are left unchanged.
                final MRGSError error = MRGSBillingError.MRGSBillingError(3,
                        "Amazon just return failed status: " + status.ordinal());
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                break;
        }
    }

    private void onRestoreResponse(ProductDataResponse response) {
        // Cleared first, so any later product data response is routed as a normal product load.
        restoreRequestId = null;
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // Matching runs on a background thread; each returned product is compared with every
            // pending receipt, so several receipts for one SKU are all sent.
            MRGSThreadUtil.invokeInBackground(() -> {
                for (Product product: response.getProductData().values()) {
                    final BillingProduct item = productToPurchaseItem(product);
                    for (RestoreInfo restoreInfo :
                            new ArrayList<>(purchasesToBeRestored.values())) {
                        if (item.sku.equals(restoreInfo.sku)) {
                            String userId = getReceiptUserInfo(restoreInfo.receipt);
                            // A receipt with no recorded user, either not bought on this device or
                            // already finished by the server, is dropped from the restore.
                            if (userId.length() > 0) {

                                final String payload = payloads.getPayload(item.sku).orElse("");

                                // Sent under the user who bought it rather than the current user,
                                // with the payload last stored for that SKU on this device, or an
                                // empty one.
                                sendRequestToServer(item, restoreInfo.receipt, restoreInfo.userData,
                                        userId, payload);
                            } else {
                                MRGSLog.d(TAG + "no user was found for this receipt");
                                purchasesToBeRestored.remove(restoreInfo.receipt.getReceiptId());
                            }
                        }
                    }
                }
            });
        } else {
            MRGSLog.d(TAG + "restoreTransaction failed: status"
                    + response.getRequestStatus().ordinal());
            // A failed lookup ends the restore without calling onTransactionsRestoreCompleted.
            purchasesToBeRestored.clear();
            restoreTransactionRunning = false;
        }
    }

    private BillingProduct productToPurchaseItem(Product product) {
        // Copies only the display fields and the mapped type; transaction fields stay unset until
        // a purchase.
        BillingProduct item = new BillingProduct();

        item.sku = product.getSku();
        item.price = product.getPrice();
        item.title = product.getTitle();
        item.type = purchaseItemType(product.getProductType());
        item.description = product.getDescription();
        return item;
    }

    private String purchaseItemType(final ProductType type) {
        // Type codes are sent to the server and checked in requestSuccess, where "cons" marks a
        // consumable; any other SDK type gives "Unknown".
        switch (type) {
            case CONSUMABLE: return "cons";
            case ENTITLED: return "noncons";
            case SUBSCRIPTION: return "subs";
        }
        return "Unknown";
    }

    private void sendRequestToServer(final BillingProduct productInfo,
                                     final Receipt receipt,
                                     final UserData userData,
                                     final String userId,
                                     final String developerPayload) {

        // A receipt already under verification is ignored, so a restore and a live purchase of the
        // same receipt produce one request.
        if (!productsOnVerification.contains(receipt.getReceiptId())) {
            MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

            MRGSMap item = new MRGSMap();
            item.put("localizedDescription", productInfo.description);
            item.put("localizedTitle", productInfo.title);
            item.put("price", productInfo.price);
            item.put("productIdentifier", productInfo.sku);
            item.put("type", productInfo.type);

            MRGSMap params2Send = new MRGSMap();

            MRGSMap params2SendGet = new MRGSMap();
            params2SendGet.put("action", "BankCheckReceipt");
            // Both the GET "sq" field and transactionIdentifier carry the SKU, while transactionId
            // carries the receipt id that requestSuccess and requestFail read back.
            params2SendGet.put("sq", productInfo.sku);
            params2Send.put("GET", params2SendGet);

            MRGSMap params2SendPost = new MRGSMap();
            params2SendPost.put("transactionIdentifier", productInfo.sku);
            params2SendPost.put("transactionId", receipt.getReceiptId());
            // transactionUser is the store account id from UserData, whereas userId is the game's
            // own user id.
            params2SendPost.put("transactionUser", userData.getUserId());
            params2SendPost.put("product", item);
            params2SendPost.put("platform", "Android");
            params2SendPost.put("billing", "amazon");
            params2SendPost.put("userId", userId);
            params2SendPost.put("sandbox", isSandbox);
            params2SendPost.put("developerPayload", developerPayload);
            params2Send.put("POST", params2SendPost);

            MRGSMap params2SendParams = new MRGSMap();
            // Sending options grouped under SENDING_PARAMS, beside the GET and POST sections.
            params2SendParams.put("SEND_NOW", true);
            params2SendParams.put("SECURE", true);
            params2Send.put("SENDING_PARAMS", params2SendParams);

            MRGSLog.vp("billing params2Send = " + params2Send);

            // Marked before sending so a repeat call during the check is skipped; requestSuccess
            // or requestFail removes the mark.
            productsOnVerification.add(receipt.getReceiptId());
            if (isSandbox) {
                // In sandbox mode no request is made: requestSuccess runs at once with the same
                // map, so fulfillment and the success callback happen immediately.
                requestSuccess("[SANDBOX_MODE] Everything is OK", productInfo.sku, params2Send);
            } else {
                // Otherwise the map is queued for sending, and nothing here waits for the reply.
                MRGSTransferManager.addToSendingBuffer(params2Send);
            }
        }
    }

    private static void saveReceiptUserInfo(Receipt receipt) {
        SharedPreferences preferences =
                MRGSSharedPreferences.newInstance(AmazonBilling.RECEIPT_PREFERENCES);
        SharedPreferences.Editor editor = preferences.edit();
        // The value is the current user id, which buyItemInternal required before a live purchase;
        // apply writes asynchronously.
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    private static void removeReceiptUserInfo(final String receiptId) {
        SharedPreferences preferences =
                MRGSSharedPreferences.newInstance(AmazonBilling.RECEIPT_PREFERENCES);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(receiptId);
        editor.apply();
    }

    private static String getReceiptUserInfo(Receipt receipt) {
        SharedPreferences preferences = getContext()
                .getSharedPreferences(AmazonBilling.RECEIPT_PREFERENCES, Context.MODE_PRIVATE);
        // Gives an empty string when no user was stored for the receipt id, which
        // onRestoreResponse treats as no owner.
        return preferences.getString(receipt.getReceiptId(), "");
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // On success every receipt is queued for restore by receipt id, all sharing the response's
        // UserData; a failed status adds nothing.
        if (response.getRequestStatus()
                == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt: response.getReceipts()) {
                purchasesToBeRestored.put(receipt.getReceiptId(),
                        new RestoreInfo(receipt, response.getUserData()));
            }
        } else {
            MRGSLog.d("restoreTransaction failed: status" + response.getRequestStatus().ordinal());
        }

        // With nothing to restore, including after a failure, the run ends and the completion
        // callback fires at once.
        if (purchasesToBeRestored.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            restoreRequestId = null;
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        } else {
            // The receipts' SKUs are looked up, e.g. two receipts for A and one for B give a
            // request for {A, B}; saving the request id lets onProductDataResponse route the
            // answer to onRestoreResponse.
            Set<String> productIds = new HashSet<>();
            for (RestoreInfo restoreInfo: purchasesToBeRestored.values()) {
                productIds.add(restoreInfo.sku);
            }
            restoreRequestId = PurchasingService.getProductData(productIds);
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        // Compared from the response side because restoreRequestId is null when no restore lookup
        // is pending.
        if (response.getRequestId().equals(restoreRequestId)) {
            onRestoreResponse(response);
        } else {
            onResponseForProductsInfo(response);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // On success or failure just remove a record from the map
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            purchaseComplete(response);
        } else {
            purchaseFailed(response);
        }

        // Removed only after handling, because purchaseFailed looks up the product by this request
        // id.
        purchaseRequests.remove(response.getRequestId());
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        // No user data request is made in this class; the callback only logs.
        Log.w(PAYLOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
    }

    @Override
    public void requestSuccess(final String message, final String sku, final MRGSMap params) {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + sku);
        // The pay log is cleared on success, whereas requestFail sends it to the server.
        MRGSPayLog.instance().clear();

        // The receipt id is read back from the POST section of the map built in
        // sendRequestToServer.
        final Object object = params.getFromPath("POST", "transactionId");
        final String transactionId = (object != null) ?  object.toString() : null;

        if (transactionId != null) {
            // Only after server success is the receipt marked fulfilled with the store; then its
            // user record and verification mark are removed.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(transactionId);
            productsOnVerification.remove(transactionId);

            final BillingProduct item = (BillingProduct) getProductInfo(sku);
            // Non-consumable transactions are saved per user so that a repeat of the same
            // transaction skips the check; consumables are never saved.
            if (item != null && !item.getType().equals("cons")) {
                transactions.saveTransaction(item.transactionId,
                        MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            // Reports the last live purchase stored by purchaseComplete; when none is stored,
            // callPurchaseSuccessfulDelegate returns without any call.
            callPurchaseSuccessfulDelegate(currentPurchaseResult);
        } else {
            // Without a receipt id no single entry can be found, so every verification mark is
            // cleared.
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"), getProductInfo(sku));
        }
    }

    @Override
    public void requestFail(int error, final String message, final String sku, final MRGSMap params) {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + sku);

        final Object object = (params != null) ? params.getFromPath("POST", "transactionId") : null;
        final String transactionId = (object != null) ?  object.toString() : null;

        // A server answer with a known receipt id removes that receipt's user record and mark, so
        // a later restore drops it; any other failure clears all marks but keeps user records, so
        // a restore can resend.
        if (message.startsWith("[SrvAns]") && transactionId != null) {
            removeReceiptUserInfo(transactionId);
            productsOnVerification.remove(transactionId);
        } else {
            productsOnVerification.clear();
        }

        MRGSPayLog.instance().sendToServer(message);

        BillingProduct item = (BillingProduct) getProductInfo(sku);
        if (item != null) {
            // Stores the receipt id, or null, on the cached product before it goes into the
            // failure result.
            item.transactionId = transactionId;
        }

        requestFail(MRGSBillingError.MRGSBillingError(error, message), item);
    }

    private void requestFail(final MRGSError error, final MRGSBillingProduct item) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);

        // A null product gives an empty identifier and a payload lookup with a null key.
        final String productIdentifier = item != null ? item.getSku() : "";
        final MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(item);

        final Optional<String> developerPayload = payloads.getPayload(
                        (item != null) ? item.getSku() : null);
        final MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(productIdentifier, item, transaction, error,
                                        developerPayload.orElse(""));
        callPurchaseFailedDelegate(result);
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult transaction) {
        // Delegate calls are posted to the UI thread, and after each purchase result the restore
        // completion check also runs.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(transaction);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult transaction = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(transaction);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            // Auto-restore starts after every finished load, cache hits included; the running flag
            // in restoreTransaction prevents overlapping runs.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(
            final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void callTransactionRestoreCompleteIfNeed() {
        // Fires once per run, only while a restore is running and its pending map is empty; the
        // flag is reset first.
        if (restoreTransactionRunning && purchasesToBeRestored.isEmpty()) {
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }

    /**
     * Pairs a receipt with the store user data from the same purchase updates response; sku is
     * copied from the receipt for matching in onRestoreResponse.
     */
    private static class RestoreInfo {

        final Receipt receipt;
        final UserData userData;
        final String sku;

        RestoreInfo(final Receipt receipt, final UserData userData) {
            this.sku = receipt.getSku();
            this.receipt = receipt;
            this.userData = userData;
        }

    }

}
