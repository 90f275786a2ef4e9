/*
 * Parses one purchase JSON object into read-only fields and keeps the object itself alongside
 * them. The static parse method is the only way in; it fails fast when the product id is missing,
 * while every other key is optional and read with a default. Price and currency come from a nested
 * purchasePrice object.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class PurchaseRecord {
    /**
     * Stored as given, not copied, so later changes to this object show through
     * getOriginalPurchase and toString.
     */
    private final JSONObject originalPurchase;
    private final String sku;
    private final String paymentId;
    private final String signedRequest;
    private final String developerPayload;
    private final boolean consumed;
    private final String purchaseToken;
    private final String price;
    private final long purchaseTime;
    private final String currency;

    @Deprecated
    private String type;

    private PurchaseRecord(JSONObject originalPurchase) {
        this.originalPurchase = originalPurchase;

        // A missing productID yields the empty default, which the check below turns into
        // IllegalArgumentException, so every record built here has a non-empty SKU.
        sku = originalPurchase.optString("productID", "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        paymentId = MRGSJson.optString(originalPurchase, "paymentID");
        // optLong and optBoolean fall back to 0 and false, so a missing purchaseTime or isConsumed
        // does not fail parsing.
        purchaseTime = originalPurchase.optLong("purchaseTime");
        purchaseToken = MRGSJson.optString(originalPurchase, "purchaseToken");
        signedRequest = MRGSJson.optString(originalPurchase, "signedRequest");
        developerPayload = MRGSJson.optString(originalPurchase, "developerPayload");
        consumed = originalPurchase.optBoolean("isConsumed");

        // When purchasePrice is absent or not an object, price and currency both become empty
        // strings rather than null.
        JSONObject purchasePrice = originalPurchase.optJSONObject("purchasePrice");

        price = purchasePrice != null ? MRGSJson.optString(purchasePrice, "amount") : "";
        currency = purchasePrice != null ? MRGSJson.optString(purchasePrice, "currency") : "";
    }

    public static PurchaseRecord parse(JSONObject json) {
        return new PurchaseRecord(json);
    }

    public final String getDeveloperPayload() {
        return developerPayload;
    }

    public final JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final String getPrice() {
        return price;
    }

    public final String getPurchaseToken() {
        return purchaseToken;
    }

    public final String getSignedRequest() {
        return signedRequest;
    }

    public final String getSku() {
        return sku;
    }

    public final boolean isConsumed() {
        return consumed;
    }

    @Override
    public final String toString() {
        // Includes the whole original JSON, so the output repeats every parsed value next to the
        // raw data.
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + consumed +
                ", type='" + type + '\'' +
                '}';
    }

    public final String getCurrency() {
        return currency;
    }

    @Deprecated
    public final void setType(String type) {
        this.type = type;
    }
}
