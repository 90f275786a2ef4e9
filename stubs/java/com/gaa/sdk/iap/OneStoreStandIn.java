package com.gaa.sdk.iap;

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
import java.util.Map;

/**
 * Stand-in for the ONE store app on this device (its IAP service is not part of this code): the
 * products a run registers, the purchases the account owns and the payment screen. The account is
 * signed in and the store services are installed and current.
 *
 * <p>A purchase flow pays only for a product a test marked with {@link #markPaid(String)} (one
 * payment per mark); otherwise the user cancels (response code 1). A paid purchase is owned until
 * it is consumed (in-app products) or until {@link #reset()} (auto-renewing products and
 * subscriptions); buying an owned product answers ITEM_ALREADY_OWNED (7).
 */
public final class OneStoreStandIn {

    /** The market code getStoreInfoAsync reports: the account uses ONE store Korea. */
    public static final String STORE_CODE = "MKT_ONE";

    /** Response codes of IapResult. */
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    static final int ERROR_ILLEGAL_ARGUMENT = 1003;
    static final int ERROR_SERVICE_DISCONNECTED = 1007;

    /** Product types. */
    static final String TYPE_INAPP = "inapp";
    static final String TYPE_AUTO = "auto";
    static final String TYPE_SUBSCRIPTION = "subscription";
    static final String TYPE_ALL = "all";

    /** Action of the Intent launchManageSubscription opens: the store's subscription list. */
    public static final String ACTION_MANAGE_SUBSCRIPTION = "com.gaa.sdk.iap.standin.action.MANAGE_SUBSCRIPTION";

    private static final Object LOCK = new Object();
    private static final Map<String, ProductDetail> products = new LinkedHashMap<>();
    private static final Map<String, Integer> paidMarks = new HashMap<>();
    private static final List<Owned> owned = new ArrayList<>();
    private static int counter;

    private OneStoreStandIn() {
    }

    /**
     * Puts a product on sale, replacing one with the same id. type: "inapp", "auto" or
     * "subscription"; price as the store shows it (e.g. "1000"); priceAmountMicros the price in
     * millionths of the currency unit (e.g. 1000000000 for 1000 KRW).
     */
    public static void register(String productId, String type, String price, long priceAmountMicros,
                                String currency, String title) {
        if (productId == null || productId.isEmpty()) {
            throw new IllegalArgumentException("Product id must not be empty");
        }
        if (!isProductType(type)) {
            throw new IllegalArgumentException("type must be inapp, auto or subscription: " + type);
        }
        final JSONObject json = new JSONObject();
        try {
            json.put("productId", productId);
            json.put("type", type);
            json.put("title", title);
            json.put("price", price);
            json.put("priceCurrencyCode", currency);
            json.put("priceAmountMicros", String.valueOf(priceAmountMicros));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (LOCK) {
            products.put(productId, new ProductDetail(json.toString()));
        }
    }

    /** The user will pay for this registered product once: the next purchase flow for it succeeds. */
    public static void markPaid(String productId) {
        synchronized (LOCK) {
            if (!products.containsKey(productId)) {
                throw new IllegalArgumentException("Product is not registered: " + productId);
            }
            final Integer marks = paidMarks.get(productId);
            paidMarks.put(productId, marks == null ? 1 : marks + 1);
        }
    }

    /** Whether the account owns a purchase of this product (bought and not consumed). */
    public static boolean isOwned(String productId) {
        synchronized (LOCK) {
            return findOwnedByProduct(productId) != null;
        }
    }

    /** Whether the account owns a purchase of this product that has been acknowledged. */
    public static boolean isAcknowledged(String productId) {
        synchronized (LOCK) {
            final Owned purchase = findOwnedByProduct(productId);
            return purchase != null && purchase.toPurchaseData().isAcknowledged();
        }
    }

    /** Empties the store: no products, no paid marks, no owned purchases. */
    public static void reset() {
        synchronized (LOCK) {
            products.clear();
            paidMarks.clear();
            owned.clear();
            counter = 0;
        }
    }

    // ---- the store service, as PurchaseClient reaches it ----

    static IapResult ok() {
        return new IapResult(RESULT_OK, "OK");
    }

    static IapResult disconnected() {
        return new IapResult(ERROR_SERVICE_DISCONNECTED, "Purchase service is not connected");
    }

    /** The registered products among productIds, of productType or of any type for "all". */
    static Answer<List<ProductDetail>> productDetails(List<String> productIds, String productType) {
        final List<ProductDetail> found = new ArrayList<>();
        if (!TYPE_ALL.equals(productType) && !isProductType(productType)) {
            return new Answer<>(new IapResult(ERROR_ILLEGAL_ARGUMENT, "Unknown product type: " + productType), found);
        }
        synchronized (LOCK) {
            for (String productId : productIds) {
                final ProductDetail detail = products.get(productId);
                if (detail != null && (TYPE_ALL.equals(productType) || detail.getType().equals(productType))) {
                    found.add(detail);
                }
            }
        }
        return new Answer<>(ok(), found);
    }

    /** The payment screen: what the user does with a purchase flow. */
    static Answer<List<PurchaseData>> purchase(PurchaseFlowParams params, String packageName) {
        final String productId = params.getProductId();
        synchronized (LOCK) {
            final ProductDetail product = products.get(productId);
            if (product == null) {
                return new Answer<>(new IapResult(RESULT_ITEM_UNAVAILABLE, "Product not found: " + productId), null);
            }
            final String askedType = params.getProductType();
            if (isProductType(askedType) && !askedType.equals(product.getType())) {
                return new Answer<>(new IapResult(RESULT_DEVELOPER_ERROR,
                        "Product " + productId + " is of type " + product.getType() + ", not " + askedType), null);
            }
            if (params.getQuantity() < 1) {
                return new Answer<>(new IapResult(ERROR_ILLEGAL_ARGUMENT,
                        "Invalid quantity: " + params.getQuantity()), null);
            }
            if (findOwnedByProduct(productId) != null) {
                return new Answer<>(new IapResult(RESULT_ITEM_ALREADY_OWNED,
                        "Product already owned: " + productId), null);
            }
            final Integer marks = paidMarks.get(productId);
            if (marks == null) {
                return new Answer<>(new IapResult(RESULT_USER_CANCELED, "User canceled the purchase"), null);
            }
            if (marks > 1) {
                paidMarks.put(productId, marks - 1);
            } else {
                paidMarks.remove(productId);
            }

            final Owned purchase = newPurchase(product, params, packageName);
            owned.add(purchase);
            final List<PurchaseData> purchases = new ArrayList<>();
            purchases.add(purchase.toPurchaseData());
            return new Answer<>(ok(), purchases);
        }
    }

    /** The owned purchases of productType, or all of them for "all", in purchase order. */
    static Answer<List<PurchaseData>> ownedPurchases(String productType) {
        final List<PurchaseData> found = new ArrayList<>();
        if (!TYPE_ALL.equals(productType) && !isProductType(productType)) {
            return new Answer<>(new IapResult(ERROR_ILLEGAL_ARGUMENT, "Unknown product type: " + productType), found);
        }
        synchronized (LOCK) {
            for (Owned purchase : owned) {
                if (TYPE_ALL.equals(productType) || purchase.type.equals(productType)) {
                    found.add(purchase.toPurchaseData());
                }
            }
        }
        return new Answer<>(ok(), found);
    }

    /** Uses up an owned in-app purchase, so that the product can be bought again. */
    static IapResult consume(PurchaseData purchaseData) {
        synchronized (LOCK) {
            for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
                final Owned purchase = it.next();
                if (purchase.token.equals(purchaseData.getPurchaseToken())) {
                    if (!TYPE_INAPP.equals(purchase.type)) {
                        return new IapResult(RESULT_DEVELOPER_ERROR,
                                "Only in-app products can be consumed: " + purchase.productId);
                    }
                    it.remove();
                    return ok();
                }
            }
        }
        return new IapResult(RESULT_ITEM_NOT_OWNED, "No owned purchase with this token: " + purchaseData.getProductId());
    }

    /** Marks an owned purchase acknowledged; acknowledging it again succeeds as well. */
    static IapResult acknowledge(PurchaseData purchaseData) {
        synchronized (LOCK) {
            final Owned purchase = findOwnedByToken(purchaseData.getPurchaseToken());
            if (purchase == null) {
                return new IapResult(RESULT_ITEM_NOT_OWNED,
                        "No owned purchase with this token: " + purchaseData.getProductId());
            }
            purchase.acknowledge();
            return ok();
        }
    }

    private static boolean isProductType(String type) {
        return TYPE_INAPP.equals(type) || TYPE_AUTO.equals(type) || TYPE_SUBSCRIPTION.equals(type);
    }

    private static Owned findOwnedByProduct(String productId) {
        for (Owned purchase : owned) {
            if (purchase.productId.equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    private static Owned findOwnedByToken(String token) {
        for (Owned purchase : owned) {
            if (purchase.token.equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static Owned newPurchase(ProductDetail product, PurchaseFlowParams params, String packageName) {
        final int number = ++counter;
        final String productId = product.getProductId();
        final String token = "onestore-token-" + productId + "-" + number;
        final JSONObject json = new JSONObject();
        try {
            json.put("orderId", "ONESTORE." + productId + "." + number);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseId", "PURCHASE." + number);
            json.put("purchaseToken", token);
            json.put("purchaseState", PurchaseData.STATE_PURCHASED);
            if (TYPE_AUTO.equals(product.getType())) {
                // 0: the auto-renewing product renews
                json.put("recurringState", 0);
            }
            json.put("quantity", params.getQuantity());
            json.put("developerPayload", params.getDeveloperPayload() == null ? "" : params.getDeveloperPayload());
            json.put("acknowledgeState", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Owned(productId, product.getType(), token, json);
    }

    /** The store's signature of a purchase JSON: Base64 of its SHA-256 digest. */
    private static String sign(String json) {
        // The signature made here is only the Base64 of a SHA-256 digest of the purchase JSON,
        // which needs no key. The real ONE store signs purchase data with the app's RSA license
        // key, so this value does not verify as an RSA signature under that key.
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A store answer: the result and what it carries. */
    static final class Answer<T> {
        final IapResult result;
        final T value;

        Answer(IapResult result, T value) {
            this.result = result;
            this.value = value;
        }
    }

    /** A purchase the account owns. */
    private static final class Owned {
        final String productId;
        final String type;
        final String token;
        final JSONObject json;

        Owned(String productId, String type, String token, JSONObject json) {
            this.productId = productId;
            this.type = type;
            this.token = token;
            this.json = json;
        }

        void acknowledge() {
            try {
                json.put("acknowledgeState", PurchaseData.ACKNOWLEDGED);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        PurchaseData toPurchaseData() {
            final String text = json.toString();
            return new PurchaseData(text, sign(text));
        }
    }
}
