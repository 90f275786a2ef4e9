package com.android.billingclient.api;

import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play Store on this device (the store behind BillingClient; not a class of
 * the real library). It holds the products a run registers, what the account owns and the latest
 * purchase of each product. A purchase flow is cancelled by the buyer (USER_CANCELED, no purchase)
 * unless a test's own call has marked that product paid; a paid flow delivers a purchase whose
 * original JSON (order id GPA.n, token, time, state, account ids from the flow) is signed, and the
 * account owns it until it is consumed.
 *
 * For tests: registerProduct(...), markPaid(productId), reset().
 */
public final class PlayStoreStandIn {

    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";
    private static final String BASE_PLAN_ID = "monthly";
    private static final String BILLING_PERIOD = "P1M";
    private static final int RECURRENCE_INFINITE = 1;
    /** The JSON's purchaseState for a completed purchase. */
    private static final int JSON_STATE_PURCHASED = 0;

    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Set<String> paidProducts = new HashSet<>();
    /** Owned purchases by purchase token. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();
    /** The latest purchase of each product, owned or consumed, by product id; the newest last. */
    private static final Map<String, Owned> latestPurchases = new LinkedHashMap<>();
    private static int purchaseCounter;

    private PlayStoreStandIn() {}

    /**
     * Puts a product on sale (replacing one with the same id). A subscription gets one offer: its
     * base plan, charged the price every month ("P1M").
     *
     * @param type "inapp" or "subs"
     * @param price the formatted price, e.g. "$0.99"
     * @param priceMicros the price in micro-units, e.g. 990000
     * @param currency the ISO 4217 currency code, e.g. "USD"
     */
    public static synchronized void registerProduct(String productId, String type, String price, long priceMicros,
                                                    String currency, String title, String description) {
        if (productId == null || productId.isEmpty()) {
            throw new IllegalArgumentException("Product id cannot be empty.");
        }
        if (!INAPP.equals(type) && !SUBS.equals(type)) {
            throw new IllegalArgumentException("Product type must be \"inapp\" or \"subs\": " + type);
        }
        products.put(productId, new Product(productId, type, price, priceMicros, currency, title, description));
    }

    /** Lets purchases of the product go through (until reset); without it the buyer cancels. */
    public static synchronized void markPaid(String productId) {
        paidProducts.add(productId);
    }

    /** Forgets the products, the paid marks, what the account owns and has bought. */
    public static synchronized void reset() {
        products.clear();
        paidProducts.clear();
        owned.clear();
        latestPurchases.clear();
        purchaseCounter = 0;
    }

    /* What BillingClient asks the store. */

    /** The registered products of the type among the ids; unknown ids are left out. */
    static synchronized List<SkuDetails> findSkuDetails(List<String> productIds, String type) {
        List<SkuDetails> result = new ArrayList<>();
        for (String productId : productIds) {
            Product product = products.get(productId);
            if (product != null && product.type.equals(type)) {
                try {
                    result.add(new SkuDetails(product.skuDetailsJson()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    /** The registered products among those asked for (id and type); unknown ones are left out. */
    static synchronized List<ProductDetails> findProductDetails(List<QueryProductDetailsParams.Product> requested) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product request : requested) {
            Product product = products.get(request.getProductId());
            if (product != null && product.type.equals(request.getProductType())) {
                try {
                    result.add(new ProductDetails(product.productDetailsJson()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return result;
    }

    /** The result launchBillingFlow returns and, when it is OK, what the purchases listener gets. */
    static final class FlowOutcome {
        final BillingResult launchResult;
        final BillingResult updateResult;
        final List<Purchase> purchases;

        FlowOutcome(BillingResult launchResult, BillingResult updateResult, List<Purchase> purchases) {
            this.launchResult = launchResult;
            this.updateResult = updateResult;
            this.purchases = purchases;
        }

        static FlowOutcome notLaunched(int responseCode, String debugMessage) {
            return new FlowOutcome(BillingResult.of(responseCode, debugMessage), null, null);
        }

        static FlowOutcome launched(int responseCode, String debugMessage, List<Purchase> purchases) {
            return new FlowOutcome(BillingResult.of(BillingResponseCode.OK, ""), BillingResult.of(responseCode, debugMessage), purchases);
        }
    }

    /**
     * Runs a purchase flow of one product: ITEM_ALREADY_OWNED while the account owns it,
     * USER_CANCELED unless it is marked paid, else OK with the new purchase (which replaces the
     * subscription named in the flow's update params).
     */
    static synchronized FlowOutcome purchase(String packageName, BillingFlowParams params) {
        String productId;
        String type;
        String offerToken = null;
        if (params.getSkuDetails() != null) {
            productId = params.getSkuDetails().getSku();
            type = params.getSkuDetails().getType();
        } else {
            List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
            if (list.size() != 1) {
                return FlowOutcome.notLaunched(BillingResponseCode.DEVELOPER_ERROR, "One product per purchase flow.");
            }
            productId = list.get(0).getProductDetails().getProductId();
            type = list.get(0).getProductDetails().getProductType();
            offerToken = list.get(0).getOfferToken();
        }
        Product product = products.get(productId);
        if (product == null || !product.type.equals(type)) {
            return FlowOutcome.notLaunched(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase: " + productId);
        }
        if (offerToken != null && !offerToken.equals(product.offerToken())) {
            return FlowOutcome.notLaunched(BillingResponseCode.DEVELOPER_ERROR, "Invalid offer token for " + productId);
        }
        Owned replaced = null;
        BillingFlowParams.SubscriptionUpdateParams update = params.getSubscriptionUpdateParams();
        if (update != null) {
            if (!SUBS.equals(type)) {
                return FlowOutcome.notLaunched(BillingResponseCode.DEVELOPER_ERROR, "Only a subscription can replace a subscription.");
            }
            int mode = update.getReplacementMode();
            if (mode != 0 && mode != BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION) {
                return FlowOutcome.notLaunched(BillingResponseCode.DEVELOPER_ERROR, "Unknown replacement mode: " + mode);
            }
            replaced = owned.get(update.getOldPurchaseToken());
            if (replaced == null || !SUBS.equals(replaced.type)) {
                return FlowOutcome.notLaunched(BillingResponseCode.ITEM_NOT_OWNED, "The subscription to replace is not owned.");
            }
        }

        for (Owned purchase : owned.values()) {
            if (purchase.productId.equals(productId)) {
                return FlowOutcome.launched(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.", null);
            }
        }
        if (!paidProducts.contains(productId)) {
            return FlowOutcome.launched(BillingResponseCode.USER_CANCELED, "User canceled the purchase.", null);
        }

        int number = ++purchaseCounter;
        String token = "purchase-token-" + number + "-" + productId;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + number);
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            // The state is always the completed one. Flows here never end in a pending purchase,
            // although BillingClient.Builder insists that pending purchases be enabled.
            json.put("purchaseState", JSON_STATE_PURCHASED);
            json.put("purchaseToken", token);
            json.put("quantity", 1);
            // Subscriptions here never lapse. autoRenewing stays true, and the purchase stays
            // owned until a later flow replaces it, whereas a real subscription ends when it is
            // not renewed.
            if (SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
            // An unacknowledged purchase stays owned here for good. The real Play Store refunds
            // and revokes a purchase left unacknowledged for three days.
            json.put("acknowledged", false);
            if (params.getObfuscatedAccountId() != null) {
                json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
            }
            if (params.getObfuscatedProfileId() != null) {
                json.put("obfuscatedProfileId", params.getObfuscatedProfileId());
            }
            Owned purchase = new Owned(productId, type, token, json);
            if (replaced != null) {
                owned.remove(replaced.token);
            }
            owned.put(token, purchase);
            latestPurchases.remove(productId);
            latestPurchases.put(productId, purchase);
            return FlowOutcome.launched(BillingResponseCode.OK, "", Collections.singletonList(purchase.toPurchase()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The purchases of the type that the account owns (not consumed). */
    static synchronized List<Purchase> ownedPurchases(String type) {
        List<Purchase> result = new ArrayList<>();
        for (Owned purchase : owned.values()) {
            if (purchase.type.equals(type)) {
                result.add(purchase.toPurchase());
            }
        }
        return result;
    }

    /** The latest purchase of each product of the type, consumed ones too; the newest first. */
    static synchronized List<PurchaseHistoryRecord> purchaseHistory(String type) {
        List<PurchaseHistoryRecord> result = new ArrayList<>();
        for (Owned purchase : latestPurchases.values()) {
            if (purchase.type.equals(type)) {
                result.add(0, purchase.toHistoryRecord());
            }
        }
        return result;
    }

    /** Removes an owned in-app purchase from what the account owns, so it can be bought again. */
    static synchronized BillingResult consume(String purchaseToken) {
        Owned purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + purchaseToken);
        }
        if (!INAPP.equals(purchase.type)) {
            return BillingResult.of(BillingResponseCode.DEVELOPER_ERROR, "Only in-app products can be consumed.");
        }
        owned.remove(purchaseToken);
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    /** Marks an owned purchase acknowledged. */
    static synchronized BillingResult acknowledge(String purchaseToken) {
        Owned purchase = owned.get(purchaseToken);
        if (purchase == null) {
            return BillingResult.of(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + purchaseToken);
        }
        try {
            purchase.json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    /** The store's signature of a purchase's JSON. */
    private static String sign(String json) {
        try {
            // The signature is an unkeyed SHA-256 digest of the JSON, Base64-encoded. It will not
            // verify against an app's licensing public key the way a Play Store RSA signature
            // does.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Product {
        final String id;
        final String type;
        final String price;
        final long priceMicros;
        final String currency;
        final String title;
        final String description;

        Product(String id, String type, String price, long priceMicros, String currency, String title, String description) {
            this.id = id;
            this.type = type;
            this.price = price;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.title = title;
            this.description = description;
        }

        String offerToken() {
            return SUBS.equals(type) ? "offer-token-" + id + "-" + BASE_PLAN_ID : "offer-token-" + id;
        }

        String skuDetailsJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("productId", id);
            json.put("type", type);
            json.put("title", title);
            json.put("name", title);
            json.put("description", description);
            json.put("price", price);
            json.put("price_amount_micros", priceMicros);
            json.put("price_currency_code", currency);
            if (SUBS.equals(type)) {
                json.put("subscriptionPeriod", BILLING_PERIOD);
            }
            json.put("skuDetailsToken", "sku-details-token-" + id);
            return json.toString();
        }

        String productDetailsJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("productId", id);
            json.put("type", type);
            json.put("title", title);
            json.put("name", title);
            json.put("description", description);
            json.put("skuDetailsToken", "sku-details-token-" + id);
            if (SUBS.equals(type)) {
                JSONObject phase = new JSONObject();
                phase.put("priceAmountMicros", priceMicros);
                phase.put("priceCurrencyCode", currency);
                phase.put("formattedPrice", price);
                phase.put("billingPeriod", BILLING_PERIOD);
                phase.put("recurrenceMode", RECURRENCE_INFINITE);
                phase.put("billingCycleCount", 0);
                JSONObject offer = new JSONObject();
                offer.put("basePlanId", BASE_PLAN_ID);
                offer.put("offerIdToken", offerToken());
                offer.put("offerTags", new JSONArray());
                offer.put("pricingPhases", new JSONArray().put(phase));
                json.put("subscriptionOfferDetails", new JSONArray().put(offer));
            } else {
                JSONObject offer = new JSONObject();
                offer.put("priceAmountMicros", priceMicros);
                offer.put("priceCurrencyCode", currency);
                offer.put("formattedPrice", price);
                offer.put("offerIdToken", offerToken());
                json.put("oneTimePurchaseOfferDetails", offer);
            }
            return json.toString();
        }
    }

    /** A purchase the account made; its JSON changes when it is acknowledged. */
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

        Purchase toPurchase() {
            String originalJson = json.toString();
            try {
                return new Purchase(originalJson, sign(originalJson));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        PurchaseHistoryRecord toHistoryRecord() {
            String originalJson = json.toString();
            try {
                return new PurchaseHistoryRecord(originalJson, sign(originalJson));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
