package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ONE store's IAP SDK: a product on sale, read from the store's product JSON
 * (productId, type, title, price, priceCurrencyCode, priceAmountMicros).
 */
public final class ProductDetail {

    private final String originalJson;
    private final String productId;
    private final String type;
    private final String title;
    private final String price;
    private final String priceCurrencyCode;
    private final String priceAmountMicros;

    ProductDetail(String originalJson) {
        try {
            final JSONObject json = new JSONObject(originalJson);
            this.originalJson = originalJson;
            this.productId = json.getString("productId");
            this.type = json.getString("type");
            this.title = json.optString("title");
            this.price = json.optString("price");
            this.priceCurrencyCode = json.optString("priceCurrencyCode");
            this.priceAmountMicros = json.optString("priceAmountMicros");
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed product detail: " + originalJson, e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getProductId() {
        return productId;
    }

    /** "inapp", "auto" or "subscription". */
    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** The price as the store shows it, e.g. "1000". */
    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /** The price in millionths of the currency unit, as a decimal string. */
    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String toString() {
        return "ProductDetail: " + originalJson;
    }
}
