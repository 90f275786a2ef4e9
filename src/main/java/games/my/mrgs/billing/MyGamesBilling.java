/*
 * Implements the MRGS billing API on top of the my-games billing service. requestProductsInfo
 * loads product details through a collector and caches them by SKU. buyItemInternal checks a
 * purchase against that cache, the current activity, the signed-in user and the payload size
 * before asking the service to launch it. The service reports results through onPurchasesUpdated,
 * which sorts them into success, pending, cancel or failure paths; these rebuild the payload from
 * payloads and the SKU from the last purchase request, and each outcome reaches the delegate on
 * the UI thread. Products must be loaded before buying, since an uncached SKU fails at once.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.SkuRequest;
import games.my.mrgs.billing.internal.ProductsResponseListener;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesResponseListener;
import games.my.mrgs.billing.internal.mygames.BillingResult2;
import games.my.mrgs.billing.internal.mygames.BillingService;
import games.my.mrgs.billing.internal.mygames.ProductInfo2;
import games.my.mrgs.billing.internal.mygames.PurchaseInfo;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instance is registered as the service's purchase listener, so results of launchPurchase come
 * back to onPurchasesUpdated.
 */
final class MyGamesBilling extends MRGSMyGamesBilling implements PurchasesResponseListener {

    /**
     * Built once in the constructor and used for both product queries and purchase launches.
     */
    private final BillingService client;

    /**
     * Cache of loaded products keyed by SKU; entries are only added or replaced, never removed,
     * and purchase handling on a background thread reads it.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Developer payload saved per product id at purchase launch and read back when that product's
     * purchase completes, stays pending or fails.
     */
    private final PayloadStorage payloads = new PayloadStorage();
    /**
     * The last request given to buyItemInternal, set before any validation, so even a request that
     * failed early supplies the SKU and payload for later cancel and error reports; stays empty
     * until the first purchase.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    private String appsFlyerId;
    /**
     * Title returned with the last successful product query and passed into each purchase request;
     * null until products have loaded.
     */
    private String currentWebTitle;
    /**
     * Read inside each posted UI runnable, so whichever delegate is set when the runnable runs
     * gets the callback, and callbacks are dropped while it is null.
     */
    private MRGSBillingDelegate delegate;

    /**
     * Takes host, REST client and AppsFlyer id from the running MRGService, so the service must be
     * initialized first; listening starts right away so purchase updates can arrive before any
     * buyItem call.
     */
    MyGamesBilling() {
        MRGServiceImpl mrgsInstance = (MRGServiceImpl) MRGService.getInstance();
        Context context = MRGService.getAppContext();
        MRGSHost host = mrgsInstance.getHost();
        RestClient connection = TransferManager.getClient();
        appsFlyerId = mrgsInstance.getAppsFlyerId();
        client = BillingService.create(context)
            .setRestClient(connection)
            .setHost(host)
            .setListener(this)
            .build();
        client.startListening();
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        // An empty payload is passed rather than null.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();

        // A null id fails through the purchase-failed delegate with no product attached instead of
        // reaching buyItemInternal.
        if (productId == null) {
            String errorMessage = "Sku can not be null";
            requestFail(MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                errorMessage),
                null
            );
            return;
        }

        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            String errorMessage = "MRGSBankPurchaseRequest can not be null";
            requestFail(MRGSBillingError.MRGSBillingError(
                MRGSBillingError.InvalidProductIdentifier,
                errorMessage),
                null
            );
            return;
        }
        buyItemInternal(request);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so later loads do not change a list the caller already holds.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Null ids return null directly because ConcurrentHashMap rejects null keys.
        return productId != null ? this.products.get(productId) : null;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Reports availability without checking the device or the service.
        return true;
    }

    @Override
    public void isBillingAvailable(Context context, final MRGSBilling.MRGSBillingAvailableCallback callback) {

        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        String message = "Not supported yet for my-games billing";
        MRGSLog.d(message);
    }

    @Override
    public void redeemPromoCode(String code) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        // Counts the load attempt for the integration check before any validation.
        BillingDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagnostic.loadProducts();

        // A null or empty request fails through onReceiveProductsError without querying the
        // service.
        if (request == null || request.isEmpty()) {
            String message = "productsRequest with empty products";
            BankProductsResponse response = BankProductsResponse.newInstance(
                MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, message));
            callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        // A new collector per call sends all requested SKUs in one query and reports once.
        Collector<List<MyGamesPurchaseItem>> collector = new ProductsCollector(client, request);
        collector.collect(new Collector.ResultCallback<List<MyGamesPurchaseItem>>() {
            @Override
            public void onFailed(MRGSError result) {
                BankProductsResponse response = BankProductsResponse.newInstance(result);
                callLoadProductsFinishedFailedDelegate(response);
            }

            @Override
            public void onSuccess(List<MyGamesPurchaseItem> loaded) {

                // Caching happens before the delegate call, so a buyItem made from inside
                // onReceiveProductsResponse finds these products.
                for (MyGamesPurchaseItem product : loaded) {
                    addProductInfo(product);
                }

                // Any requested SKU missing from the loaded list counts as invalid; for example,
                // requesting "a" and "b" when only "a" comes back yields invalid ["b"].
                List<String> invalidProductIds = new LinkedList<String>();
                Set<String> validProductIds = new HashSet<String>();

                for (MyGamesPurchaseItem item : loaded) {
                    validProductIds.add(item.getSku());
                }

                for (MRGSPair<String, String> entry : request.getItems()) {
                    if (!validProductIds.contains(entry.first)) {
                        invalidProductIds.add(entry.first);
                    }
                }

                BankProductsResponse response = BankProductsResponse.newInstance(loaded, invalidProductIds);


                callLoadProductsFinishedDelegate(response);
            }
        });
    }

    @Override
    public void restoreTransaction() {

        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public void onPurchasesUpdated(BillingResult2 result, List<PurchaseInfo> purchases) {
        // Response code 0 with a null purchase list falls through to the failure branch, not to
        // success.
        MRGSLog.function();

        // Response codes: 0 - ok, 1 - canceled by the user.
        if (result.getResponseCode() == 0 && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        } else if (result.getResponseCode() == 1) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        } else {
            BillingMetrics.logFailedEvent();
            // The service's message is preferred; a blank one is replaced by the numeric code,
            // e.g. "onPurchasesUpdated with responseCode: 5".
            String debugMessage = result.getMessage();
            String message;

            if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                message = "onPurchasesUpdated with debugMessage: " + debugMessage;
            } else {
                message = "onPurchasesUpdated with responseCode: " + result.getResponseCode();
            }

            proceedPurchasesError(result.getResponseCode(), message);
        }
    }

    private void addProductInfo(MyGamesPurchaseItem info) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + info.getSku() + "; item: " + info);
        // A later load of the same SKU replaces the entry, dropping any transaction data stored on
        // the old item.
        products.put(info.getSku(), info);
        MRGSLog.d("size: " + products.size());
    }

    private void proceedPurchase(PurchaseInfo purchase) {

        MRGSLog.function();
        // States other than 0, 1 and 2 match no case and produce no delegate call.
        final int state = purchase.getPurchaseState();

        // Purchase states: 0 - unspecified, 1 - purchased, 2 - pending.
        switch (state) {
            case 1:
                purchaseComplete(purchase);
                break;
            case 2:
                purchasePending(purchase);
                break;
            case 0:
                MRGSBillingProduct product = getProductInfo(purchase.getProductId());
                // The unspecified state is reported as a failure with error code 0, carrying the
                // cached product if there is one.
                requestFail(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), product);
                break;
        }
    }

    private void proceedPurchasesAsync(List<PurchaseInfo> purchases) {
        MRGSLog.function();

        // Copies the list before handing it to the background thread, so later changes to the
        // caller's list do not affect processing.
        final LinkedList<PurchaseInfo> list = new LinkedList<>(purchases);

        // Purchases are handled one after another on a single background task, in the order the
        // service gave them.
        MRGSThreadUtil.invokeInBackground(() -> {
            for (PurchaseInfo purchase : list) {
                proceedPurchase(purchase);
            }
        });
    }

    private void userCanceledPurchases() {
        MRGSLog.function();
        // The SKU comes from the last purchase request, not from the service result, so with no
        // prior request it is "" and the product is null.
        String sku = getCurrentPurchaseRequestSku();
        MRGSBillingProduct item = getProductInfo(sku);
        String errorMessage = "User canceled purchase";
        MRGSError error = MRGSBillingError.MRGSBillingError(0, errorMessage);
        // With no current request the payload defaults to ""; an empty or null Optional from the
        // request also gives "".
        Optional<String> opayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
        String payload = (opayload == null || !opayload.isPresent()) ? "" : opayload.get();
        callPurchaseCanceledDelegate(new BankPurchaseResult(sku, item, error, payload));
    }

    private void proceedPurchasesError(int errorCode, String errorMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorMessage);
        String sku = getCurrentPurchaseRequestSku();
        MRGSBillingProduct item = getProductInfo(sku);
        // Keeps the service's response code as the error code, unlike the generic codes used on
        // other failure paths.
        MRGSError error = MRGSBillingError.MyGamesBillingError(errorCode, errorMessage);
        requestFail(error, item);
    }

    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        BillingDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        // Counts the purchase attempt for the integration check before any validation.
        diagnostic.buyProduct();

        // Recorded before the checks below, so their failure reports and any later cancel use this
        // request's SKU.
        currentPurchaseRequest = Optional.of(request);

        MyGamesPurchaseItem item = (MyGamesPurchaseItem) getProductInfo(request.getProductId());

        // Only SKUs cached by requestProductsInfo can be bought; an unknown one fails with a bare
        // product built from the id.
        if (item == null) {
            String errorMessage = "Invalid SKU: " + request.getProductId();
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, errorMessage),
                new BillingProduct(request.getProductId())
            );
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            String errorMessage = "[MRGS] BuyItem: activity is null";
            requestFail(MRGSBillingError.MRGSBillingError(1, errorMessage),
                item);
            return;
        }

        // A purchase needs a signed-in MRGS user, whose id goes into the purchase request.
        final Optional<String> user = MRGSUsers.getInstance().getCurrentUserIdOptional();

        if (!user.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }

        // An absent payload becomes null and is sent as null, while purchase results later read it
        // back as "".
        final String developerPayload = request.getDeveloperPayload().orElse(null);

        // The limit counts encoded bytes, not characters, so 255 one-byte characters pass while
        // 128 characters encoding to two bytes each (256 bytes) fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            String errorMessage = "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)";
            requestFail(MRGSBillingError.MRGSBillingError(1, errorMessage),
                item);
            return;
        }

        // Remember the developer payload for the purchase result.
        payloads.putPayload(request.getProductId(), developerPayload);

        BillingMetrics.logPurchasingEvent();

        // The rest runs in the OpenUDID callback, so the purchase launches only once that id is
        // available; activity, user, item and payload were captured before.
        MRGSDevice.getInstance().getOpenUDID((openUdid) -> {

            PurchaseRequest.Builder builder = PurchaseRequest.builder()
                .setProduct(item.getProduct())
                .setApplicationId(MRGSApplication.getInstance().getAppId())
                .setUserId(user.get())
                .setDeveloperPayload(developerPayload);

            String token = null;
            try {
                // The auth token is looked up by reflection only when that class is present; the
                // first credentials entry whose network is "mygames" supplies it.
                if (MRGSReflection.isClassExists("games.my.mrgs.authentication.internal.CredentialsProvider")) {
                    MRGSReflection credentialsProviderClass = MRGSReflection.createDeclaredInstance("games.my.mrgs.authentication.internal.CredentialsProvider");
                    Provider<List<Map<String, String>>> credentialsProvider = (Provider<List<Map<String, String>>>) credentialsProviderClass.getOriginalInstance();

                    if (credentialsProvider != null) {
                        for (Map<String, String> entry: credentialsProvider.get()) {
                            if ("mygames".equals(entry.get("network"))) {
                                token = entry.get("token");
                                break;
                            }
                        }
                    }
                }

            } catch (Throwable ex) {
                // Any failure during the lookup leaves the token null, and the purchase still
                // launches without it.
                token = null;
            }

            // Device, app and title fields are read at launch time, so the web title is the one
            // from the most recent successful product query.
            PurchaseRequest purchaseRequest = builder
                .setToken(token)
                .setOpenUdid(openUdid)
                .setCountry(MRGSDevice.getInstance().getCountry())
                .setLanguage(MRGSDevice.getInstance().getLanguage())
                .setAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .setAppBuild(MRGSApplication.getInstance().getApplicationBuild())
                .setWebTitle(currentWebTitle)
                .setAppsFlyerId(appsFlyerId)
                .build();

            // Returns without a result; the outcome arrives later through onPurchasesUpdated.
            client.launchPurchase(activity, purchaseRequest);
        });

    }

    private void purchaseComplete(final PurchaseInfo purchase) {
        MRGSLog.function();

        String productId = purchase.getProductId();
        // Looked up by the id in the service's purchase, not by currentPurchaseRequest.
        MyGamesPurchaseItem product = (MyGamesPurchaseItem) getProductInfo(productId);

        if (product != null) {
            String itemDataJSON = product.getProduct().getJson();
            String resultDataJSON = purchase.getJson();
            // The payload saved by buyItemInternal for this product id, or "" when none was
            // stored.
            String developerPayload = payloads.getPayload(productId).orElse("");

            logPurchase(itemDataJSON, resultDataJSON, developerPayload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.getJson());

            // Stores the transaction on the cached product itself, so getProductInfo and
            // getLoadedProducts then show the last purchase for this SKU, replacing the product
            // JSON set at load.
            product.transactionId = transaction.getTransactionId();
            product.rawPurchaseInfo = transaction.getRawPurchaseResult();

            callPurchaseSuccessfulDelegate(Optional.of(new BankPurchaseResult(
                product.getSku(),
                product,
                transaction,
                developerPayload)));
        } else {
            // A purchase of a product that was never loaded fails with error code 3 and, since the
            // lookup fails again, no product.
            String errorMessage = "[MRGS] purchaseComplete. Purchase item is null";
            MRGSBillingProduct item = getProductInfo(purchase.getProductId());
            requestFail(MRGSBillingError.MRGSBillingError(3, errorMessage), item);
        }
    }

    private void purchasePending(PurchaseInfo purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getJson());

        MRGSBillingProduct product = getProductInfo(purchase.getProductId());

        if (product == null) {
            // An uncached product is replaced by a bare one built from the id, so the pending
            // delegate always receives a product.
            product = new BillingProduct(purchase.getProductId());
        }

        String developerPayload = payloads.getPayload(purchase.getProductId()).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(purchase.getProductId(),
            product,
            transaction,
            developerPayload));
    }

    /**
     * Returns "" when no purchase was requested yet; getProductInfo("") then yields null rather
     * than throwing on a null key.
     */
    private String getCurrentPurchaseRequestSku() {
        String sku = "";

        if (currentPurchaseRequest.isPresent()) {
            sku = currentPurchaseRequest.get().getProductId();
        }

        return sku;
    }

    private void logPurchase(String itemData, String purchaseData, String payload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + itemData);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    //*************************************************************************
    //******************************Delegate Calls*****************************
    //*************************************************************************

    private void requestFail(MRGSError error, MRGSBillingProduct product) {
        // Each failure path ends here: the error text is logged and sent to the server, then the
        // failed delegate gets the product's SKU and saved payload, or "" for both when no product
        // is given.
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        String sku = (product != null) ? product.getSku() : "";
        Optional<String> payload = payloads.getPayload(product != null ? product.getSku() : null);

        BankPurchaseResult returnedResult = new BankPurchaseResult(
            sku,
            product,
            error,
            payload.orElse("")
        );
        callPurchaseFailedDelegate(returnedResult);
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse result) {
        // Delegate calls are posted to the UI thread; the methods below follow the same pattern.
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsResponse(result);
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveProductsError(result);
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    private void callPurchaseSuccessfulDelegate(final Optional<BankPurchaseResult> returnedResult) {

        // An empty result produces no callback at all.
        if (!returnedResult.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult result = returnedResult.get();

        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceiveSuccessfulPurchase(result);
            }
        });
    }

    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null) {
                delegate.onReceivePendingPurchase(result);
            }
        });
    }

    //*************************************************************************
    //********************************Inner Classes****************************
    //*************************************************************************

    protected class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, ProductsResponseListener {
        /**
         * The constructor puts all requested SKUs into one batch in query, collect sends it with
         * this as the response listener, and onProductsResponse converts the reply and reports to
         * the callback.
         */
        private final BillingService client;

        /**
         * Maps each requested SKU to its type so converted items keep the type from the request; a
         * repeated SKU keeps its last type.
         */
        private final Map<String, String> skusWithTypes = new TreeMap<>();
        /**
         * Holds at most one batch, and only when the request had ids.
         */
        private final Queue<List<String>> query = new LinkedList<>();
        private final ArrayList<MyGamesPurchaseItem> validItems;
        private Collector.ResultCallback<List<MyGamesPurchaseItem>> callback;

        ProductsCollector(
            BillingService client,
            MRGSBillingEntities.MRGSBankProductsRequest request
        ) {
            this.client = client;

            validItems = new ArrayList<>(request.getItems().size());
            ArrayList<String> ids = new ArrayList<>();

            for (MRGSPair<String, String> entry : request.getItems()) {
                skusWithTypes.put(entry.first, entry.second);
                ids.add(entry.first);
            }

            if (ids.size() > 0) {
                query.add(ids);
            }
        }

        private void fillResult(List<ProductInfo2> products) {
            for (ProductInfo2 product : products) {
                MyGamesPurchaseItem item = MyGamesPurchaseItem.from(product);
                // A product returned for a SKU that was not requested gets a null type.
                item.type = skusWithTypes.get(product.getProductId());
                validItems.add(item);
            }
        }

        @Override
        public void collect(Collector.ResultCallback<List<MyGamesPurchaseItem>> callback) {

            this.callback = callback;
            // An empty queue reports success at once with no items and no service call.
            List<String> skuList = query.poll();

            if (skuList != null) {
                SkuRequest request = SkuRequest.builder()
                    .setSkus(skuList)
                    .setAppId(MRGSApplication.getInstance().getAppId())
                    .build();

                client.queryProducts(request, this);
            } else {
                callback.onSuccess(validItems);
            }
        }

        @Override
        public void onProductsResponse(BillingResult2 result, String title, List<ProductInfo2> products) {

            // On success the callback is called even when the list is null, giving an empty
            // result.
            if (result.getResponseCode() == 0) {

                if (products != null) {
                    fillResult(products);
                }

                MRGSLog.d("Loading skuDetails OK. Result: title - " + title +  " products - " + products);
                // Kept on the outer billing object for later purchase requests.
                currentWebTitle = title;
                callback.onSuccess(validItems);
            } else {
                String errorMessage = "Error loading skuDetails. Response code: " + result.getResponseCode();
                MRGSLog.error(errorMessage);
                // Failures report error code 1, with the service's code only in the message.
                callback.onFailed(MRGSBillingError.MyGamesBillingError(1, errorMessage));
            }
        }
    }
}
