/*
 * Connects the MRGS billing interface to Samsung's in-app purchase helper. Products are loaded
 * first: requestProductsInfo asks Samsung for details, and onGetProducts rebuilds the SKU-keyed
 * purchaseItems cache, which buyItem, onPayment and restore all look up. A purchase passes through
 * buyItemInternal, which records currentProduct and the payload and then starts Samsung payment.
 * onPayment sorts the result and hands a successful one to reportPurchase and sendRequestToServer,
 * which queue a receipt check on MRGSTransferManager. The server's answer comes back through
 * requestSuccess, which notifies the delegate and consumes the purchase, or through requestFail.
 * restoreTransaction sends owned consumable items through the same verification path.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.OperationModeMapper;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements all four Samsung listener interfaces itself, so every IapHelper call passes this
 * object as its callback, and all flows share the fields below.
 */
final class SamsungBilling extends MRGSBilling
    implements OnGetProductsDetailsListener, OnPaymentListener, OnGetOwnedListListener,
    OnConsumePurchasedItemsListener, OnPurchaseValidationListener {

  static final String PAYLOG_TAG = "MRGSSamsungBilling";
  /**
   * Empty until setDelegate is called; every result path checks isPresent, so without a delegate
   * results are only logged.
   */
  Optional<MRGSBillingDelegate> delegate = Optional.empty();
  /**
   * Cache of loaded products keyed by SKU; a TreeMap, so getLoadedProducts lists them in SKU
   * order. Each successful product load replaces its contents completely.
   */
  Map<String, MRGSBillingProduct> purchaseItems = new TreeMap<>();
  /**
   * When true, a successful product load is followed by restoreTransaction.
   */
  private boolean autoRestoreTransactions;
  /**
   * The single product of the purchase in progress, set by buyItemInternal, onPayment or
   * onGetOwnedProducts. requestSuccess reads it for the transaction id and receipt and clears it
   * after consuming, so overlapping purchases share this one slot.
   */
  private Optional<BillingProduct> currentProduct = Optional.empty();
  /**
   * SKUs whose verification request is queued. It is synchronized because requestSuccess and
   * requestFail change it inside runnables posted to the UI thread, while sendRequestToServer
   * changes it directly.
   */
  private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());
  /**
   * Holds each purchase's developer payload by SKU between buyItemInternal and onPayment, which
   * reads it back and attaches it to the product.
   */
  private final PayloadStorage payloads = new PayloadStorage();

  /**
   * Shared Samsung helper taken from IapHelper.getInstance; every store call goes through it.
   */
  IapHelper iapHelper;

  /**
   * Validates params and their operation mode before touching the helper, so a null argument fails
   * here rather than at the first store call.
   */
  SamsungBilling(MRGSSamsungBillingParams params) {
    MRGSLog.d("MRGSSamsungBilling init with: " + params);
    Preconditions.checkNotNull(params, "SamsungBillingParams cannot be null.");
    Preconditions.checkNotNull(params.getOperationMode(),
        "SamsungBillingParams#OperationMode cannot be null.");
    // Uses the application context, so the helper does not hold on to an Activity.
    iapHelper = IapHelper.getInstance(MRGService.getAppContext());
    iapHelper.setOperationMode(OperationModeMapper.toHelperOperationMode(params.getOperationMode()));
  }

  /**
   * Checks run in a fixed order: product known, user known, payload size. Only when all three pass
   * is the purchase state recorded and the payment started.
   */
  private void buyItemInternal(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
    MRGSLog.function();
    MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

    // The SKU must already be in purchaseItems, which only a successful onGetProducts fills.
    // Buying before products load fails with InvalidProductIdentifier and an empty SKU.
    BillingProduct purchaseItem = (BillingProduct) getProductInfo(request.getProductId());
    if (purchaseItem == null) {
      requestFail(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId(), "", null);
      return;
    }

    // Payment needs a known current MRGS user; without one, the request fails with
    // PurchasesAreUnavailableForUser.
    if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
      final String message = "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!";
      requestFail(MRGSBillingError.PurchasesAreUnavailableForUser, message, "", null);
      return;
    }

    String developerPayload = request.getDeveloperPayload().orElse("");

    // The limit counts encoded bytes in the platform default charset, not characters. For example,
    // 128 Cyrillic letters in UTF-8 are 256 bytes and are rejected with code 1.
    if (developerPayload != null && developerPayload.getBytes().length > 255) {
      requestFail(
          1,
          "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)",
          request.getProductId(),
          null
      );

      return;
    }

    // Recorded before payment starts so that onPayment and requestSuccess can reach the product's
    // ids and payload.
    currentProduct = Optional.of(purchaseItem);

    // Stored by SKU, because the payment callback recovers the payload through currentProduct's
    // SKU.
    payloads.putPayload(request.getProductId(), developerPayload);

    // Starts Samsung payment on the UI thread; its result arrives in onPayment.
    MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(request.getProductId(), developerPayload == null ? "" : developerPayload, false, this));
  }

  /**
   * Posts the cancellation to the UI thread, where other delegate results from requestSuccess and
   * requestFail are also delivered.
   */
  private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult data){
    MRGSThreadUtil.runOnUiThread(() -> {
      if (delegate.isPresent()) {
        delegate.get().onReceiveCancelledPurchase(data);
      }
    });
  }

  /**
   * Passes an empty item-id string; the answer comes back in onGetProducts.
   */
  private void getProductsInfoInternal() {
    MRGSLog.function();

    MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

    MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");

    final String extraString = "";
    iapHelper.getProductsDetails(extraString, this);
  }

  /**
   * Copies store fields into a BillingProduct. priceMicros is the price rounded to millionths, so
   * 0.99 becomes Math.round(990000.0), which gives "990000". A "subscription" type maps to "subs"
   * and any other type maps to "cons".
   */
  private BillingProduct mrgsPurchaseItemFromSamsungProduct(ProductVo item) {
    BillingProduct purchaseItem = new BillingProduct();
    purchaseItem.sku = item.getItemId();
    purchaseItem.title = item.getItemName();
    purchaseItem.description = item.getItemDesc();
    purchaseItem.price = item.getItemPriceString();
    purchaseItem.currency = item.getCurrencyCode();
    purchaseItem.priceMicros = String.valueOf(Math.round(item.getItemPrice() * 1000000));
    purchaseItem.type = item.getType().equals("subscription") ? "subs" : "cons";

    return purchaseItem;
  }

  /**
   * The parameter shadows the field, hence this.purchaseItems. The cache is cleared first, so SKUs
   * missing from the latest response can no longer be bought.
   */
  private ArrayList<MRGSBillingProduct> mrgsPurchaseItemsFromSamsungProducts(
      ArrayList<ProductVo> purchaseItems) {

    final ArrayList<MRGSBillingProduct> mrgsPurchaseItems = new ArrayList<>(purchaseItems.size());
    this.purchaseItems.clear();

    for (ProductVo item : purchaseItems) {

      final BillingProduct purchaseItem = mrgsPurchaseItemFromSamsungProduct(item);

      this.purchaseItems.put(purchaseItem.sku, purchaseItem);

      mrgsPurchaseItems.add(purchaseItem);
    }

    return mrgsPurchaseItems;
  }

  /**
   * Factory used in place of the package-private constructor.
   */
  public static SamsungBilling newInstance(MRGSSamsungBillingParams params) {
    return new SamsungBilling(params);
  }

  /** Отправляет данные на сервер */
  private void reportPurchase(PurchaseVo purchaseVo, BillingProduct product) {
    // Rejects a missing response with code 0 and a missing payment or purchase id with code 3,
    // before anything is sent. Otherwise the payment id is used as the order id and the purchase
    // id as the receipt token.
    if (purchaseVo == null) {
      final String message =
          "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
      requestFail(0, message, product.sku, null);
    } else if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
      final String message =
          "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'";
      requestFail(3, message, product.sku, null);
    } else if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
      final String message =
          "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'";
      requestFail(3, message, product.sku, null);
    } else {
      sendRequestToServer(
          purchaseVo.getPaymentId(),
          purchaseVo.getPurchaseId(),
          product,
          Optional.ofNullable(purchaseVo.getVerifyUrl())
      );
    }
  }

  /**
   * Does nothing while this SKU is already on verification, so a repeated callback or a restore
   * cannot queue a second check for the same SKU until the first one is answered.
   */
  private void sendRequestToServer(
      String orderId,
      String purchaseToken,
      BillingProduct product,
      Optional<String> verifyUrl) {
    if (!productsOnVerification.contains(product.getSku())) {
      MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

      MRGSMap productRequest = new MRGSMap();
      productRequest.put("localizedDescription", product.description);
      productRequest.put("localizedTitle", product.title);
      productRequest.put("productIdentifier", product.sku);

      try {
        // Prefers the numeric price. For example, micros 990000 with currency "USD" send price
        // 0.99 and localeIdentifier "USD". A zero value, an empty currency or an unparsable micros
        // string sends the formatted price string instead.
        final long priceAmountMicros = Long.parseLong(product.getPriceMicros());
        final String currency = product.getCurrency();

        if (priceAmountMicros > 0 && !MRGSStringUtils.isEmpty(currency)) {
          double price = priceAmountMicros * 1e-6;
          productRequest.put("price", price);
          productRequest.put("localeIdentifier", currency);
        } else {
          productRequest.put("price", product.price);
        }
      } catch (Throwable th) {
        // если имеем строку  - ничего страшного. попробуем отправить ее.
        productRequest.put("price", product.price);
      }

      MRGSMap samsungItemRequest = new MRGSMap();
      samsungItemRequest.put("productId", product.sku);
      samsungItemRequest.put("transaction_id", product.transactionId);
      samsungItemRequest.put("price_amount_micros", product.getPriceMicros());
      samsungItemRequest.put("price_currency_code", product.getCurrency());
      samsungItemRequest.put("type", product.type);

      MRGSMap productInfo = new MRGSMap();

      {

        // The GET part names the BankCheckReceipt action and carries the SKU.
        MRGSMap paramsGET = new MRGSMap();
        paramsGET.put("action", "BankCheckReceipt");
        paramsGET.put("sq", product.sku);
        productInfo.put("GET", paramsGET);

        // Stores the ids on the cached product itself, so requestSuccess and requestFail can read
        // them later through currentProduct or the cache.
        product.transactionId = orderId;
        product.transactionReceipt = purchaseToken;

        MRGSMap paramsPOST = new MRGSMap();
        paramsPOST.put("transactionReceipt", purchaseToken);
        paramsPOST.put("transactionIdentifier", product.sku);
        paramsPOST.put("transactionId", product.transactionId);
        paramsPOST.put("product", productRequest);
        paramsPOST.put("platform", "Android");
        paramsPOST.put("billing", "samsung");
        // The payload and verify URL are added only when they are non-empty.
        if (!MRGSStringUtils.isEmpty(product.developerPayload)) {
          paramsPOST.put("developerPayload", product.developerPayload);
        }

        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
          paramsPOST.put("verifyUrl", verifyUrl.get());
        }

        productInfo.put("POST", paramsPOST);

        MRGSMap requestParams = new MRGSMap();
        requestParams.put("SEND_NOW", true);
        requestParams.put("SECURE", true);
        requestParams.put("SAMSUNG_ITEM", samsungItemRequest);

        productInfo.put("SENDING_PARAMS", requestParams);
      }

      MRGSLog.vp("billing params2Send = " + productInfo);

      // Marked before queuing; requestSuccess or requestFail removes the mark. Until one of them
      // runs for this SKU, further verification of it is skipped.
      productsOnVerification.add(product.getSku());
      MRGSTransferManager.addToSendingBuffer(productInfo);
      MRGSLog.d("Product info was send");
    }
  }

  /**
   * Builds a cancelled result with error code 0, carrying the product's ids and payload when a
   * product is known. Otherwise it uses an empty SKU and no product.
   */
  private void userCanceledPurchases(BillingProduct purchase){
    MRGSLog.function();

    if (purchase != null) {
      BankTransaction transaction = new BankTransaction();
      transaction.setTransactionId(purchase.transactionId);
      transaction.setRawPurchaseResult(purchase.transactionReceipt);
      BankPurchaseResult result = new BankPurchaseResult(
          purchase.getSku(), purchase, transaction, purchase.developerPayload);
      result.error =
          MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
      callPurchaseCanceledDelegate(result);
    } else {
      MRGSError error =
          MRGSBillingError.MRGSBillingError(0, "User canceled purchase but purchase item is empty");
      callPurchaseCanceledDelegate(new BankPurchaseResult("", null, error, ""));
    }
  }

  // MRGSBilling interface

  @Override
  public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
    // The request argument is not used; it always asks for every product's details.
    getProductsInfoInternal();
  }

  @Override
  public void restoreTransaction() {
    MRGSLog.function();
    MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

    // Requests owned items of every type; the results arrive in onGetOwnedProducts.
    iapHelper.getOwnedList("all", this);
  }

  @Override
  public void openSubscriptionManager(Activity activity) {
    MRGSLog.d("Not supported yet for samsung billing");
  }

  @Override
  public void redeemPromoCode(String promocode) {
    // Android Samsung promo codes is not supported yet
  }

  @Override
  public void autoRestoreTransactions(boolean restore) {
    autoRestoreTransactions = restore;
  }

  @Override
  public void setDelegate(MRGSBillingDelegate delegate) {
    // Passing null clears the delegate.
    this.delegate = Optional.ofNullable(delegate);
  }

  @Override
  public MRGSBillingProduct getProductInfo(String productId) {
    // Returns null for an unknown SKU and for any SKU before products have loaded.
    return purchaseItems.get(productId);
  }

  @Override
  public void buyItem(final String productId) {
    // Same as buying with an empty developer payload.
    buyItem(productId, "");
  }

  @Override
  public void buyItem(final String productId, final String developerPayload) {
    // A null payload is normalized to "" before the request object is built.
    if (getProductInfo(productId) == null) {
      requestFail(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + productId, "", null);
      return;
    }

    final String payload = developerPayload == null ? "" : developerPayload;

    buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, payload));

  }

  /**
   * Answers synchronously through the boolean overload, and does nothing when the callback is
   * null.
   */
  @Override public void isBillingAvailable(
      Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
    if (callback != null) {
      callback.onAvailable(isBillingAvailable(context));
    }
  }

  @Override
  public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
    // A null request is reported as an invalid product identifier with an empty SKU.
    if (request == null) {
      requestFail(MRGSBillingError.InvalidProductIdentifier, "MRGSBankPurchaseRequest can not be null", "", null);
      return;
    }

    buyItemInternal(request);
  }

  @Override
  public void requestSuccess(final String receipt, final String productId, final MRGSMap response) {
    // Runs on the UI thread. It clears this SKU's verification mark, or clears every mark when the
    // SKU is unknown. The transaction data is taken from currentProduct, not from the looked-up
    // item.
    MRGSThreadUtil.runOnUiThread(
        () -> {
          MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + productId);

          final BillingProduct item = (BillingProduct) getProductInfo(productId);
          if (item != null) {
            productsOnVerification.remove(item.getSku());
          } else {
            productsOnVerification.clear();
          }

          if (delegate.isPresent()) {
            BankTransaction bankRawData = new BankTransaction();
            bankRawData.setTransactionId(currentProduct.isPresent() ? currentProduct.get().transactionId : "");
            bankRawData.setRawPurchaseResult(currentProduct.isPresent() ? currentProduct.get().transactionReceipt : "");

            delegate.get().onReceiveSuccessfulPurchase(new BankPurchaseResult(productId, item, bankRawData, item.developerPayload));
          }

          // On success the pay log is cleared; on failure, requestFail sends it to the server
          // instead.
          MRGSPayLog.instance().clear();

          // Consumes the purchase by its receipt, which is the Samsung purchase id, so the item
          // can be bought again, and then frees the current-purchase slot. Consumption results
          // arrive in onConsumePurchasedItems.
          if (currentProduct.isPresent()) {
            iapHelper.consumePurchasedItems(currentProduct.get().transactionReceipt, SamsungBilling.this);
            currentProduct = Optional.empty();
          }
        });
  }

  @Override
  public void requestFail(
      final int errorCode,
      final String failReason,
      final String productId,
      final MRGSMap response) {
    // Runs on the UI thread. An unknown SKU, including the "" used by early validation failures,
    // gets a blank BillingProduct and clears every verification mark.
    MRGSThreadUtil.runOnUiThread(
        () -> {
          MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + productId);

          BillingProduct item;

          try {
            item = (BillingProduct) getProductInfo(productId);
            if (item != null) {
              productsOnVerification.remove(item.getSku());
            } else {
              item = new BillingProduct();
              productsOnVerification.clear();
            }
          } catch (NullPointerException e) {
            item = new BillingProduct();
            productsOnVerification.clear();
          }

          MRGSPayLog.instance().sendToServer(failReason);

          if (delegate.isPresent()) {
            // The raw receipt is attached only when the converted transaction is a
            // BankTransaction.
            final MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(item);
            if (transaction instanceof BankTransaction) {
              ((BankTransaction) transaction).setRawPurchaseResult(item.transactionReceipt);
            }
            final MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, failReason);
            delegate
                .get()
                .onReceiveFailedPurchase(
                    new BankPurchaseResult(
                        item.getSku(), item, transaction, error, item.developerPayload));
          }
        });
  }

  @Override
  public List<MRGSBillingProduct> getLoadedProducts() {
    MRGSLog.function();
    // Returns a copy in SKU order, so callers cannot change the cache.
    return new ArrayList<>(purchaseItems.values());
  }

  @Override
  public String getBillingName() {
    return "samsung";
  }

  @Override
  public boolean isBillingAvailable(Context context) {
    // Billing counts as available only when HelperUtil.checkAppsPackage returns 0.
    return HelperUtil.checkAppsPackage(context) == 0;
  }

  // OnGetProductsDetailsListener interface implementation
  @Override
  public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productsList) {
    // There are three outcomes. A null errorVo is an unknown error, code 0 is success, and any
    // other code is a Samsung error carrying its own code.
    MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);
    if (errorVo == null) {

      final String message = "Unknown error loading products info from Samsung Store";
      MRGSLog.error(message);

      MRGSError error = MRGSBillingError.MRGSBillingError(0, message);
      if (delegate.isPresent()) {
        delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
      }

    } else if (errorVo.getErrorCode() == 0) {
      ArrayList<MRGSBillingProduct> purchaseItems = mrgsPurchaseItemsFromSamsungProducts(productsList);

      if (delegate.isPresent()) {
        BankProductsResponse productsResponse =
            BankProductsResponse.newInstance(purchaseItems, Collections.<String>emptyList());

        delegate.get().onReceiveProductsResponse(productsResponse);
      }

      // Restore runs only after the cache is filled, because onGetOwnedProducts skips owned items
      // it cannot find in the cache.
      if (autoRestoreTransactions) {
        restoreTransaction();
      }

    } else {
      String message = String.format(Locale.US,
          "Error %s loading products info from Samsung Store. %d",
          errorVo.getErrorString(),
          errorVo.getErrorCode());

      MRGSLog.error(message);

      MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());
      if (delegate.isPresent()) {
        delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
      }
    }
  }

  // OnPaymentListener interface implementation
  @Override
  public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
    // Error code 1: the user canceled the payment
    if ((errorVo != null) && (errorVo.getErrorCode() == 1)) {
      userCanceledPurchases(currentProduct.isPresent() ? currentProduct.get() : null);
      return;
    }
    // Checks run in order: user cancel (code 1), no data at all, any other non-zero code, a
    // missing purchase, and only then success. Each failure notifies the delegate and returns.
    if (errorVo == null && purchaseVo == null) {
      String message = "Unknown error onPayment from Samsung Store";
      MRGSError error = MRGSBillingError.MRGSBillingError(0, message);

      MRGSLog.error(error.getErrorText());
      if (delegate.isPresent()) {
        String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";

        BankPurchaseResult result =
            new BankPurchaseResult(
                sku, currentProduct.isPresent() ? currentProduct.get() : null, error, "");
        delegate.get().onReceiveFailedPurchase(result);
      }
      return;
    }

    // The Samsung code and text appear only in the message; the MRGS error code passed on is 0.
    if ((errorVo != null) && (errorVo.getErrorCode() != 0)) {
      String msg = String.format(Locale.US,
          "Error %s loading products info from Samsung Store. %d",
          errorVo.getErrorString(),
          errorVo.getErrorCode());
      MRGSError error = MRGSBillingError.MRGSBillingError(0, msg);

      MRGSLog.error(error.getErrorText());
      if (delegate.isPresent()) {
        String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";

        BankPurchaseResult result =
            new BankPurchaseResult(
                sku, currentProduct.isPresent() ? currentProduct.get() : null, error, "");
        delegate.get().onReceiveFailedPurchase(result);
      }
      return;
    }

    if (purchaseVo == null) {
      String message = "onPayment don't have error, but also don't have purchaseVo";
      MRGSError error = MRGSBillingError.MRGSBillingError(0, message);

      MRGSLog.error(error.getErrorText());
      if (delegate.isPresent()) {
        String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";

        BankPurchaseResult result =
            new BankPurchaseResult(
                sku, currentProduct.isPresent() ? currentProduct.get() : null, error, "");
        delegate.get().onReceiveFailedPurchase(result);
      }
      return;
    }

    // Without a current product, the cache is searched using the purchase id. When a product is
    // found, it takes the payment and purchase ids and becomes current; otherwise the delegate
    // gets a failure with an empty SKU.
    if (!currentProduct.isPresent()) {
      final BillingProduct item =
          (BillingProduct) getProductInfo(purchaseVo.getPurchaseId());

      if (item == null) {
        String message = "Samsung onPayment item is null";
        MRGSError error = MRGSBillingError.MRGSBillingError(0, message);
        if (delegate.isPresent()) {
          String sku = currentProduct.isPresent() ? currentProduct.get().getSku() : "";

          BankPurchaseResult result =
              new BankPurchaseResult(
                  sku, currentProduct.isPresent() ? currentProduct.get() : null, error, "");
          delegate.get().onReceiveFailedPurchase(result);
        }
        return;
      }

      item.transactionId = purchaseVo.getPaymentId();
      item.transactionReceipt = purchaseVo.getPurchaseId();

      currentProduct = Optional.of(item);
    }

    // Reattaches the payload stored at buy time, looked up by the current product's SKU.
    Optional<String> payload = payloads.getPayload(currentProduct.get().sku);
    if (payload.isPresent()) {
      currentProduct.get().developerPayload = payload.get();
    }

    reportPurchase(purchaseVo, currentProduct.get());
  }

  // OnGetOwnedListListener interface implementation
  @Override
  public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> productsList) {
    // A null errorVo ends the restore silently. A non-zero code is only logged, and the list is
    // still processed.
    if(errorVo == null) {
      return;
    }
    if (errorVo.getErrorCode() != 0) {
      MRGSLog.error(
          String.format(
              Locale.US,
              "Error %s onGetOwnedProducts. %d",
              errorVo.getErrorString(),
              errorVo.getErrorCode()));
    }

    for(OwnedProductVo item : productsList) {
      // Only consumable entries of type "item" are resent for verification. SKUs missing from the
      // cache are logged and skipped, which is why restore depends on products having loaded.
      if (item.getType().equals("item")) {
        if (item.getIsConsumable()) {
          BillingProduct purchaseItem = (BillingProduct)getProductInfo(item.getItemId());
          if (purchaseItem == null) {
            MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + item.getItemId());
            continue;
          }

          purchaseItem.transactionReceipt = item.getPurchaseId();
          purchaseItem.transactionId = item.getPaymentId();
          purchaseItem.developerPayload = item.getPassThroughParam();
          // Overwritten for each item, so after the loop it holds the last one. requestSuccess
          // then consumes that product's receipt.
          currentProduct = Optional.of(purchaseItem);

          // Restored items carry no verify URL, and the per-SKU verification guard still applies.
          sendRequestToServer(
              item.getPaymentId(), item.getPurchaseId(), purchaseItem, Optional.empty());
        }
      }
    }
  }

  // OnConsumePurchasedItemsListener interface implementation
  @Override
  public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList) {
    // Consumption results are only logged; a null errorVo or a non-zero code stops before the list
    // is read.
    if(errorVo == null) {
      return;
    }
    if (errorVo.getErrorCode() != 0) {
      MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
      return;
    }

    for(ConsumeVo item : consumeList) {
      MRGSLog.d("Samsung billing Consumed item " + item.dump());
    }
  }
}
