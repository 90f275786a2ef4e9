package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Huawei AppGallery store on this device (the IAP SDK and HMS Core are not part
 * of this code): the products a run registers, the purchases the account owns and the payment
 * screen.
 *
 * <p>A purchase goes: createPurchaseIntent answers with a Status whose resolution Intent (action
 * {@link #ACTION_PAY}) opens the payment screen; {@link #paymentResult(Intent)} plays that screen
 * and gives the Intent it returns. The user pays only for a product a test marked with
 * {@link #markPaid(String)} (one payment per mark); otherwise the screen answers
 * {@link OrderStatusCode#ORDER_STATE_CANCEL}. A paid product is owned until consumed (consumables)
 * or until {@link #reset()} (non-consumables, subscriptions).
 */
public final class HuaweiStoreStandIn {

    /** Action of the payment screen Intent, the resolution of a purchase intent. */
    public static final String ACTION_PAY = "com.huawei.hms.iap.standin.action.PAY";
    /** Action of the subscription manager page Intent (startIapActivity with type 2). */
    public static final String ACTION_SUBSCRIPTION_MANAGER = "com.huawei.hms.iap.standin.action.SUBSCRIPTION_MANAGER";

    /** Result Intent extras of the payment screen. */
    public static final String EXTRA_RETURN_CODE = "returnCode";
    public static final String EXTRA_ERR_MSG = "errMsg";
    public static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
    public static final String EXTRA_PURCHASE_SIGNATURE = "inAppPurchaseDataSignature";

    /** Payment screen Intent extras: what is being bought. */
    static final String EXTRA_PRODUCT_ID = "productId";
    static final String EXTRA_PRICE_TYPE = "priceType";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    static final String EXTRA_PACKAGE_NAME = "packageName";

    private static final int SUBSCRIPTION_MANAGER = 2;

    private static final Object LOCK = new Object();
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Map<String, Integer> paidMarks = new HashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int counter;
    private static String carrierId;

    private HuaweiStoreStandIn() {
    }

    /**
     * Puts a product on sale, replacing one with the same id. priceType: 0 consumable,
     * 1 non-consumable, 2 subscription. price is the display price (e.g. "$0.99"), microsPrice the
     * price in millionths of the currency unit.
     */
    public static void register(String productId, int priceType, String price, long microsPrice, String currency,
                                String title, String description) {
        if (priceType < 0 || priceType > 2) {
            throw new IllegalArgumentException("priceType must be 0, 1 or 2: " + priceType);
        }
        synchronized (LOCK) {
            products.put(productId, new Product(priceType,
                    new ProductInfo(productId, title, description, price, microsPrice, currency)));
        }
    }

    /** The user will pay for this registered product once: the next payment screen for it succeeds. */
    public static void markPaid(String productId) {
        synchronized (LOCK) {
            if (!products.containsKey(productId)) {
                throw new IllegalArgumentException("Product is not registered: " + productId);
            }
            Integer marks = paidMarks.get(productId);
            paidMarks.put(productId, marks == null ? 1 : marks + 1);
        }
    }

    /** The carrier id the environment check reports for the account; null (none) by default. */
    public static void setCarrierId(String id) {
        synchronized (LOCK) {
            carrierId = id;
        }
    }

    /** Whether the account owns a purchase of this product (bought and not consumed). */
    public static boolean isOwned(String productId) {
        synchronized (LOCK) {
            return findOwned(productId) != null;
        }
    }

    /** Empties the store: no products, no paid marks, no owned purchases, no carrier id. */
    public static void reset() {
        synchronized (LOCK) {
            products.clear();
            paidMarks.clear();
            owned.clear();
            counter = 0;
            carrierId = null;
        }
    }

    /**
     * Plays the payment screen opened with paymentIntent (the resolution Intent of a purchase
     * intent) and returns the Intent it finishes with. Paid: return code 0 with the purchase data
     * JSON and its signature, and the account owns the purchase. Not paid:
     * ORDER_STATE_CANCEL (60000). Product already owned: ORDER_PRODUCT_OWNED (60051). Product no
     * longer registered: ORDER_STATE_PARAM_ERROR (60001).
     */
    public static Intent paymentResult(Intent paymentIntent) {
        if (paymentIntent == null || !ACTION_PAY.equals(paymentIntent.getAction())) {
            throw new IllegalArgumentException("Not a payment screen Intent: " + paymentIntent);
        }
        final String productId = paymentIntent.getStringExtra(EXTRA_PRODUCT_ID);
        synchronized (LOCK) {
            final Product product = products.get(productId);
            if (product == null) {
                return result(OrderStatusCode.ORDER_STATE_PARAM_ERROR, "Product not found: " + productId);
            }
            if (findOwned(productId) != null) {
                return result(OrderStatusCode.ORDER_PRODUCT_OWNED, "Product already owned: " + productId);
            }
            final Integer marks = paidMarks.get(productId);
            if (marks == null) {
                return result(OrderStatusCode.ORDER_STATE_CANCEL, "User canceled the payment");
            }
            if (marks > 1) {
                paidMarks.put(productId, marks - 1);
            } else {
                paidMarks.remove(productId);
            }

            final Purchase purchase = newPurchase(product,
                    paymentIntent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD),
                    paymentIntent.getStringExtra(EXTRA_PACKAGE_NAME));
            owned.add(purchase);

            final Intent data = result(OrderStatusCode.ORDER_STATE_SUCCESS, "success");
            data.putExtra(EXTRA_PURCHASE_DATA, purchase.json);
            data.putExtra(EXTRA_PURCHASE_SIGNATURE, purchase.signature);
            return data;
        }
    }

    static String carrierId() {
        synchronized (LOCK) {
            return carrierId;
        }
    }

    /** The registered products of priceType among productIds, in the order asked for. */
    static List<ProductInfo> productInfos(int priceType, List<String> productIds) {
        final List<ProductInfo> found = new ArrayList<>();
        if (productIds == null) {
            return found;
        }
        synchronized (LOCK) {
            for (String productId : productIds) {
                final Product product = products.get(productId);
                if (product != null && product.priceType == priceType) {
                    found.add(product.info);
                }
            }
        }
        return found;
    }

    /** The payment screen Intent for a purchase request. */
    static Intent paymentIntent(String productId, int priceType, String developerPayload, String packageName)
            throws IapApiException {
        synchronized (LOCK) {
            final Product product = productId != null ? products.get(productId) : null;
            if (product == null) {
                throw failure(OrderStatusCode.ORDER_STATE_PARAM_ERROR, "Product not found: " + productId);
            }
            if (product.priceType != priceType) {
                throw failure(OrderStatusCode.ORDER_STATE_PARAM_ERROR,
                        "Product " + productId + " has price type " + product.priceType + ", not " + priceType);
            }
            if (findOwned(productId) != null) {
                throw failure(OrderStatusCode.ORDER_PRODUCT_OWNED, "Product already owned: " + productId);
            }
        }
        final Intent intent = new Intent(ACTION_PAY);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PRICE_TYPE, priceType);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        return intent;
    }

    /** The subscription manager page Intent; type 2 is the only page this store has. */
    static Intent storePageIntent(int type) throws IapApiException {
        // Only type 2 opens here; the SDK also has a page for editing one subscription (type 3),
        // which fails here with ORDER_STATE_PARAM_ERROR.
        if (type != SUBSCRIPTION_MANAGER) {
            throw failure(OrderStatusCode.ORDER_STATE_PARAM_ERROR, "Unsupported store page type: " + type);
        }
        return new Intent(ACTION_SUBSCRIPTION_MANAGER);
    }

    /** The owned purchases of priceType, in purchase order. */
    static OwnedPurchasesResult ownedPurchases(int priceType) {
        final List<String> items = new ArrayList<>();
        final List<String> data = new ArrayList<>();
        final List<String> signatures = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : owned) {
                if (purchase.priceType == priceType) {
                    items.add(purchase.productId);
                    data.add(purchase.json);
                    signatures.add(purchase.signature);
                }
            }
        }
        return new OwnedPurchasesResult(items, data, signatures);
    }

    /** Uses up the owned consumable with this purchase token. */
    static void consume(String purchaseToken) throws IapApiException {
        synchronized (LOCK) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                final Purchase purchase = it.next();
                if (purchase.token.equals(purchaseToken)) {
                    if (purchase.priceType != 0) {
                        throw failure(OrderStatusCode.ORDER_STATE_PARAM_ERROR,
                                "Only consumables can be consumed: " + purchase.productId);
                    }
                    it.remove();
                    return;
                }
            }
        }
        throw failure(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "No owned purchase with token " + purchaseToken);
    }

    static IapApiException failure(int code, String message) {
        return new IapApiException(new Status(code, message));
    }

    private static Purchase findOwned(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.productId.equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Intent result(int returnCode, String message) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_RETURN_CODE, returnCode);
        data.putExtra(EXTRA_ERR_MSG, message);
        return data;
    }

    private static Purchase newPurchase(Product product, String developerPayload, String packageName) {
        final int number = ++counter;
        final String productId = product.info.getProductId();
        final String orderId = String.format(Locale.US, "HWSTANDIN%010d", number);
        final String token = String.format(Locale.US, "%s.%d.%s", orderId, product.priceType, productId);
        final JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName != null ? packageName : "");
            json.put("productId", productId);
            json.put("productName", product.info.getProductName());
            json.put("kind", product.priceType);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", token);
            json.put("consumptionState", 0);
            json.put("confirmed", 0);
            json.put("currency", product.info.getCurrency());
            // Huawei gives the price as the amount times 100.
            json.put("price", product.info.getMicrosPrice() / 10_000L);
            if (developerPayload != null) {
                json.put("developerPayload", developerPayload);
            }
            if (product.priceType == 2) {
                json.put("autoRenewing", true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String data = json.toString();
        return new Purchase(productId, product.priceType, token, data, sign(data));
    }

    /** The stand-in store's signature: Base64 of the SHA-256 digest of the purchase data. */
    private static String sign(String data) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Product {
        final int priceType;
        final ProductInfo info;

        Product(int priceType, ProductInfo info) {
            this.priceType = priceType;
            this.info = info;
        }
    }

    private static final class Purchase {
        final String productId;
        final int priceType;
        final String token;
        final String json;
        final String signature;

        Purchase(String productId, int priceType, String token, String json, String signature) {
            this.productId = productId;
            this.priceType = priceType;
            this.token = token;
            this.json = json;
            this.signature = signature;
        }
    }
}
