package com.facebook.gamingservices.cloudgaming;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Facebook's cloud-gaming daemon on this device (the cloud player and its payment
 * dialog are not part of this code): the catalog a run registers and the purchases the player has
 * not consumed yet.
 *
 * <p>A purchase is paid only for a product a test marked with {@link #markPaid(String)} (one
 * payment per mark); otherwise the player closes the payment dialog and the daemon answers an
 * error with code {@link #ERROR_USER_CANCELED}. A paid purchase stays unconsumed until
 * consumePurchase is called with its purchase token.
 *
 * <p>Answers are real GraphResponse objects. Error answers carry a real FacebookRequestError,
 * whose constructor needs FacebookSdk initialized (it reads FacebookSdk.getApplicationId()); a
 * test that expects an error answer (a cancelled purchase, an unknown product or token) sets an
 * application id and calls FacebookSdk.sdkInitialize first, as a cloud game always does.
 */
public final class FacebookCloudStandIn {

    /** Error code of a purchase the player cancelled. */
    public static final int ERROR_USER_CANCELED = 2581004;
    /** Error code of a request with an unknown product id or purchase token. */
    public static final int ERROR_INVALID_PARAM = 100;
    /** The app secret the daemon signs purchases' signed requests with (HMAC-SHA256). */
    public static final String APP_SECRET = "facebook-cloud-stand-in-secret";

    private static final Object LOCK = new Object();
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Map<String, Integer> paidMarks = new HashMap<>();
    private static final List<JSONObject> unconsumed = new ArrayList<>();
    private static int counter;

    private FacebookCloudStandIn() {
    }

    /**
     * Puts a product in the catalog, replacing one with the same id. price is the amount in the
     * currency as a decimal string (e.g. "0.99"), currency its ISO code (e.g. "USD").
     */
    public static void register(String productId, String title, String description, String price, String currency) {
        if (productId == null || productId.isEmpty()) {
            throw new IllegalArgumentException("Product id must not be empty");
        }
        try {
            new BigDecimal(price);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("price must be a decimal amount: " + price, e);
        }
        synchronized (LOCK) {
            products.put(productId, new Product(productId, title, description, price, currency));
        }
    }

    /** The player will pay for this registered product once: the next purchase of it succeeds. */
    public static void markPaid(String productId) {
        synchronized (LOCK) {
            if (!products.containsKey(productId)) {
                throw new IllegalArgumentException("Product is not registered: " + productId);
            }
            final Integer marks = paidMarks.get(productId);
            paidMarks.put(productId, marks == null ? 1 : marks + 1);
        }
    }

    /** Whether the player has an unconsumed purchase of this product. */
    public static boolean isOwned(String productId) {
        synchronized (LOCK) {
            for (JSONObject purchase : unconsumed) {
                if (productId.equals(purchase.optString("productID"))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Empties the daemon: no catalog, no paid marks, no unconsumed purchases. */
    public static void reset() {
        synchronized (LOCK) {
            products.clear();
            paidMarks.clear();
            unconsumed.clear();
            counter = 0;
        }
    }

    // ---- the daemon, as InAppPurchaseLibrary reaches it ----

    static GraphResponse ready() {
        return objectResponse(new JSONObject());
    }

    static GraphResponse catalog() {
        final JSONArray items = new JSONArray();
        synchronized (LOCK) {
            for (Product product : products.values()) {
                items.put(product.toJson());
            }
        }
        return arrayResponse(items);
    }

    static GraphResponse purchases() {
        final JSONArray items = new JSONArray();
        synchronized (LOCK) {
            for (JSONObject purchase : unconsumed) {
                items.put(copy(purchase));
            }
        }
        return arrayResponse(items);
    }

    static GraphResponse purchase(String productId, String developerPayload) {
        final JSONObject purchase;
        synchronized (LOCK) {
            final Product product = productId != null ? products.get(productId) : null;
            if (product == null) {
                return errorResponse(ERROR_INVALID_PARAM, "INVALID_PARAM", "Invalid product ID: " + productId);
            }
            final Integer marks = paidMarks.get(productId);
            if (marks == null) {
                return errorResponse(ERROR_USER_CANCELED, "USER_INPUT", "User canceled the purchase");
            }
            if (marks > 1) {
                paidMarks.put(productId, marks - 1);
            } else {
                paidMarks.remove(productId);
            }
            purchase = newPurchase(product, developerPayload);
            unconsumed.add(purchase);
        }
        return objectResponse(copy(purchase));
    }

    static GraphResponse consume(String purchaseToken) {
        synchronized (LOCK) {
            for (Iterator<JSONObject> it = unconsumed.iterator(); it.hasNext(); ) {
                if (it.next().optString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    final JSONObject success = new JSONObject();
                    put(success, "success", true);
                    return objectResponse(success);
                }
            }
        }
        return errorResponse(ERROR_INVALID_PARAM, "INVALID_PARAM", "Invalid purchase token: " + purchaseToken);
    }

    private static JSONObject newPurchase(Product product, String developerPayload) {
        final int number = ++counter;
        final long purchaseTime = System.currentTimeMillis() / 1000L;
        final String paymentId = String.valueOf(1000000000000000L + number);
        final String purchaseToken = "fbcloud-token-" + product.productId + "-" + number;
        final String payload = developerPayload == null ? "" : developerPayload;

        final JSONObject price = new JSONObject();
        put(price, "amount", product.price);
        put(price, "currency", product.currency);

        final JSONObject purchase = new JSONObject();
        put(purchase, "paymentID", paymentId);
        put(purchase, "productID", product.productId);
        put(purchase, "purchaseTime", purchaseTime);
        put(purchase, "purchaseToken", purchaseToken);
        put(purchase, "developerPayload", payload);
        put(purchase, "isConsumed", false);
        put(purchase, "purchasePrice", price);
        put(purchase, "signedRequest", signedRequest(paymentId, product.productId, purchaseTime, purchaseToken, payload));
        return purchase;
    }

    /**
     * A signed request: base64url(signature) "." base64url(payload JSON), the signature being the
     * HMAC-SHA256 of the encoded payload with {@link #APP_SECRET}.
     */
    private static String signedRequest(String paymentId, String productId, long purchaseTime,
                                        String purchaseToken, String developerPayload) {
        final JSONObject payload = new JSONObject();
        put(payload, "algorithm", "HMAC-SHA256");
        put(payload, "issued_at", purchaseTime);
        put(payload, "payment_id", paymentId);
        put(payload, "product_id", productId);
        put(payload, "purchase_time", purchaseTime);
        put(payload, "purchase_token", purchaseToken);
        put(payload, "developer_payload", developerPayload);
        final Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        final String encodedPayload = encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            final byte[] signature = mac.doFinal(encodedPayload.getBytes(StandardCharsets.UTF_8));
            return encoder.encodeToString(signature) + "." + encodedPayload;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse objectResponse(JSONObject object) {
        return new GraphResponse(new GraphRequest(), null, object.toString(), object);
    }

    /** An array answer: the array, which is also the "data" of the response object. */
    private static GraphResponse arrayResponse(JSONArray array) {
        final JSONObject object = new JSONObject();
        put(object, "data", array);
        return new GraphResponse(new GraphRequest(), null, object.toString(), object, array, null);
    }

    private static GraphResponse errorResponse(int code, String type, String message) {
        return new GraphResponse(new GraphRequest(), null, new FacebookRequestError(code, type, message));
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Product {
        final String productId;
        final String title;
        final String description;
        final String price;
        final String currency;

        Product(String productId, String title, String description, String price, String currency) {
            this.productId = productId;
            this.title = title;
            this.description = description;
            this.price = price;
            this.currency = currency;
        }

        JSONObject toJson() {
            final JSONObject json = new JSONObject();
            put(json, "productID", productId);
            put(json, "title", title);
            put(json, "description", description);
            put(json, "price", price);
            put(json, "priceCurrencyCode", currency);
            return json;
        }
    }
}
