package com.samsung.android.sdk.iap.lib.helper;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Samsung store on this device (not part of Samsung's library): the products a
 * run registers, the operation mode the app set and the items the account owns. IapHelper answers
 * from here. A payment answers IAP_PAYMENT_IS_CANCELED (the user closed the payment sheet) unless
 * the run marked the item paid; then the account owns the item with a new payment id and purchase
 * id. An owned item cannot be bought again until it is consumed; consuming removes a consumable
 * item from the account. In OPERATION_MODE_TEST_FAILURE every request fails with IAP_ERROR_COMMON.
 */
public final class SamsungStoreStandIn {

    /** Where a server checks a purchase; the purchase id is appended. */
    public static final String VERIFY_URL = "https://iap.samsungapps.com/iap/v6/receipt?purchaseID=";

    private static final int CONSUME_STATUS_SUCCESS = 0;
    private static final int CONSUME_STATUS_INVALID_PURCHASE_ID = 1;
    private static final int CONSUME_STATUS_INVALID_PRODUCT_TYPE = 3;
    private static final int CONSUME_STATUS_ALREADY_CONSUMED = 4;

    /**
     * All store state lives in these static fields for this process only. Owned items are gone
     * after a restart or reset, unlike the Samsung store, which keeps purchases on the account.
     */
    private static final Map<String, ProductVo> products = new LinkedHashMap<>();
    private static final Set<String> paidItemIds = new HashSet<>();
    private static final Map<String, OwnedProductVo> owned = new LinkedHashMap<>();
    private static final Set<String> consumedPurchaseIds = new HashSet<>();
    private static HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private static int purchaseCounter;

    private SamsungStoreStandIn() {
    }

    /** An answer for a listener: the result code and the data (never null, may be empty). */
    static final class Answer<T> {
        final ErrorVo error;
        final T value;

        Answer(ErrorVo error, T value) {
            this.error = error;
            this.value = value;
        }
    }

    /**
     * Offers a product; a later call with the same item id replaces it.
     *
     * @param type HelperDefine.PRODUCT_TYPE_ITEM ("item") or PRODUCT_TYPE_SUBSCRIPTION ("subscription")
     * @param price e.g. 0.99; shown as a formatted string in the currency, e.g. "$0.99"
     */
    public static synchronized void addProduct(String itemId, String type, boolean consumable,
                                               double price, String currencyCode,
                                               String name, String description) {
        if (itemId == null || type == null) {
            throw new IllegalArgumentException("itemId and type must not be null");
        }
        products.put(itemId, new ProductVo(itemId, name, description, price,
                formatPrice(price, currencyCode), currencyCode, type, consumable));
    }

    /** Lets payments for this item go through (the user pays) until reset. */
    public static synchronized void markPaid(String itemId) {
        paidItemIds.add(itemId);
    }

    /** Forgets products, paid marks and owned items, and sets the mode back to production. */
    public static synchronized void reset() {
        products.clear();
        paidItemIds.clear();
        owned.clear();
        consumedPurchaseIds.clear();
        operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        purchaseCounter = 0;
    }

    /** The mode last set through IapHelper.setOperationMode (production until then). */
    public static synchronized HelperDefine.OperationMode getOperationMode() {
        return operationMode;
    }

    /** The items the account owns, oldest purchase first. */
    public static synchronized List<OwnedProductVo> getOwned() {
        return new ArrayList<>(owned.values());
    }

    /** Whether the purchase with this id was consumed. */
    public static synchronized boolean isConsumed(String purchaseId) {
        return consumedPurchaseIds.contains(purchaseId);
    }

    static synchronized void setOperationMode(HelperDefine.OperationMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException("mode must not be null");
        }
        operationMode = mode;
    }

    static synchronized Answer<ArrayList<ProductVo>> productsDetails(String productIds) {
        final ArrayList<ProductVo> result = new ArrayList<>();
        if (failureMode()) {
            return new Answer<>(failure(), result);
        }
        if (productIds == null || productIds.trim().isEmpty()) {
            result.addAll(products.values());
        } else {
            for (String itemId : split(productIds)) {
                final ProductVo product = products.get(itemId);
                if (product != null) {
                    result.add(product);
                }
            }
        }
        return new Answer<>(none(), result);
    }

    static synchronized Answer<PurchaseVo> payment(String itemId, String passThroughParam) {
        if (failureMode()) {
            return new Answer<>(failure(), null);
        }
        final ProductVo product = itemId != null ? products.get(itemId) : null;
        if (product == null) {
            return new Answer<>(new ErrorVo(HelperDefine.IAP_ERROR_PRODUCT_DOES_NOT_EXIST,
                    "The product does not exist in this store."), null);
        }
        for (OwnedProductVo item : owned.values()) {
            if (item.getItemId().equals(itemId)) {
                return new Answer<>(new ErrorVo(HelperDefine.IAP_ERROR_ALREADY_PURCHASED,
                        "You already own this item."), null);
            }
        }
        // No payment screen is shown. The outcome rests only on markPaid, while Samsung's store
        // lets the user pay or cancel on its own screen.
        if (!paidItemIds.contains(itemId)) {
            return new Answer<>(new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED,
                    "Payment canceled."), null);
        }
        purchaseCounter++;
        final Date now = new Date();
        // Samsung's service issues payment and purchase ids. Here they come from the date,
        // purchaseCounter and a SHA-256 hash. Because reset sets the counter back to zero, the
        // first purchase of the same item on the same day gets the same ids in two runs.
        final String paymentId = "TPMTID" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
                + String.format(Locale.US, "%08d", purchaseCounter);
        final String purchaseId = sha256Hex(itemId + ":" + paymentId + ":" + purchaseCounter);
        final String purchaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
        final String payload = passThroughParam != null ? passThroughParam : "";
        owned.put(purchaseId, new OwnedProductVo(product, paymentId, purchaseId, purchaseDate, payload));
        return new Answer<>(none(), new PurchaseVo(product, paymentId, purchaseId, purchaseDate,
                payload, VERIFY_URL + purchaseId));
    }

    static synchronized Answer<ArrayList<OwnedProductVo>> ownedList(String productType) {
        final ArrayList<OwnedProductVo> result = new ArrayList<>();
        if (failureMode()) {
            return new Answer<>(failure(), result);
        }
        for (OwnedProductVo item : owned.values()) {
            if (HelperDefine.PRODUCT_TYPE_ALL.equals(productType) || item.getType().equals(productType)) {
                result.add(item);
            }
        }
        return new Answer<>(none(), result);
    }

    static synchronized Answer<ArrayList<ConsumeVo>> consume(String purchaseIds) {
        final ArrayList<ConsumeVo> result = new ArrayList<>();
        if (failureMode()) {
            return new Answer<>(failure(), result);
        }
        if (purchaseIds == null || purchaseIds.trim().isEmpty()) {
            return new Answer<>(new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "No purchase id to consume."), result);
        }
        for (String purchaseId : split(purchaseIds)) {
            final OwnedProductVo item = owned.get(purchaseId);
            if (item == null) {
                if (consumedPurchaseIds.contains(purchaseId)) {
                    result.add(new ConsumeVo(purchaseId, CONSUME_STATUS_ALREADY_CONSUMED, "already consumed"));
                } else {
                    result.add(new ConsumeVo(purchaseId, CONSUME_STATUS_INVALID_PURCHASE_ID, "invalid purchase id"));
                }
            } else if (!HelperDefine.PRODUCT_TYPE_ITEM.equals(item.getType()) || !item.getIsConsumable()) {
                result.add(new ConsumeVo(purchaseId, CONSUME_STATUS_INVALID_PRODUCT_TYPE, "not a consumable item"));
            } else {
                owned.remove(purchaseId);
                consumedPurchaseIds.add(purchaseId);
                result.add(new ConsumeVo(purchaseId, CONSUME_STATUS_SUCCESS, "success"));
            }
        }
        return new Answer<>(none(), result);
    }

    private static boolean failureMode() {
        return operationMode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
    }

    private static ErrorVo none() {
        return new ErrorVo(HelperDefine.IAP_ERROR_NONE, "");
    }

    private static ErrorVo failure() {
        return new ErrorVo(HelperDefine.IAP_ERROR_COMMON, "Failed in test failure mode.");
    }

    private static List<String> split(String ids) {
        final List<String> result = new ArrayList<>();
        for (String id : ids.split(",")) {
            final String trimmed = id.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    private static String formatPrice(double price, String currencyCode) {
        try {
            // Prices are always formatted for Locale.US here, while the real store sends its own
            // price string. An unknown code such as "XYZ1" makes Currency.getInstance throw, so
            // 0.99 becomes "XYZ1 0.99".
            final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(price);
        } catch (RuntimeException e) {
            return String.format(Locale.US, "%s %.2f", currencyCode, price);
        }
    }

    private static String sha256Hex(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
