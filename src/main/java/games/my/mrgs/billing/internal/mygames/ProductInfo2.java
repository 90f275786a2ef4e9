/*
 * Wraps one product record parsed from JSON text, and each typed getter reads the parsed object on
 * every call. The constructor rejects text without a non-empty productId, so every instance has an
 * identifier. Other string fields fall back to empty strings when absent. Equality and hashing
 * both use the serialized JSON text, so the two agree.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class to hold product value objects.
 */
public final class ProductInfo2 {

    private final JSONObject json;

    /**
     * Throws JSONException when the text is not a JSON object, and IllegalArgumentException when
     * productId is missing or empty.
     */
    ProductInfo2(String jsonText) throws JSONException {
        this.json = new JSONObject(jsonText);
        if (TextUtils.isEmpty(this.json.optString("productId"))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    public final String getDescription() {
        return this.json.optString("description");
    }

    final String getLinkToMarket() {
        return this.json.optString("linkToMarket");
    }

    public final String getJson() {
        return this.json.toString();
    }

    public final String getLocalizedPrice() {
        return this.json.optString("localizedPrice");
    }

    /**
     * Scales the decimal amount by one million and truncates toward zero, so a priceAmount of 1.5
     * gives 1500000. A missing or non-numeric value reads as NaN, which the cast turns into 0.
     */
    public final long getPriceAmountMicros() {
        return (long) (this.json.optDouble("priceAmount") * 1000000.0d);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProductInfo2)) {
            return false;
        }
        ProductInfo2 other = (ProductInfo2) obj;
        // Compares the serialized JSON text of both objects, matching the string that hashCode
        // hashes.
        return TextUtils.equals(this.json.toString(), other.json.toString());
    }

    public final String getPriceCurrencyCode() {
        return this.json.optString("priceCurrency");
    }

    public final String getProductId() {
        return this.json.optString("productId");
    }

    public final String getTitle() {
        return this.json.optString("title");
    }

    @Override
    public final int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public final String toString() {
        return "Product: " + this.json;
    }
}
