/*
 * Holds a store product's catalogue data and the state of its latest purchase in protected fields
 * that billing code sets directly, and exposes them read-only through MRGSBillingProduct.
 * createWithPurchaseInfo builds a product from a product JSON text. It reads every key through
 * optString or optNumber, so a key that is absent or JSON null stays null, while the sku falls
 * back to an empty string. The original-price getters fall back to the current price.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;

/**
 * A store product held in plain fields, which the store billings and their subclasses fill in
 * directly. Besides the catalogue data it carries the state of the latest purchase of the product
 * (transaction id, receipt, token, payload, raw purchase JSON). Fields left unset stay null.
 */
public class BillingProduct implements MRGSBillingProduct {

    protected String sku;
    protected String title;
    protected String description;
    protected String price;
    /**
     * Decimal text of the price times one million, e.g. "990000" for 0.99; null until set.
     */
    protected String priceMicros;
    protected String currency;
    /**
     * "cons", "noncons" or "subs", as the product was requested.
     */
    protected String type;
    protected String originalPrice;
    protected String originalPriceMicros;
    protected String introductoryPrice;
    protected String introductoryPriceMicros;
    protected String introductoryPriceCycles;
    protected String introductoryPeriod;

    /**
     * Raw JSON of the product, replaced by the purchase JSON once the product is bought.
     */
    protected String rawPurchaseInfo;
    /**
     * rawPurchaseInfo parsed, or null when it is not a JSON object.
     */
    protected MRGSMap dictionary;
    /**
     * The transaction id, with rawPurchaseInfo, is what BillingUtils.toTransaction copies into the
     * result of a failed purchase; both are null on a product that was never bought.
     */
    protected String transactionId;
    protected String transactionReceipt;
    protected String purchaseToken;
    protected String developerPayload;

    public BillingProduct() {
    }

    /**
     * A product known only by its id, e.g. for reporting a failure of an unknown product.
     */
    public BillingProduct(String sku) {
        this.sku = sku;
    }

    /**
     * Builds a product from a Google product JSON (the SkuDetails JSON a receipt check carries):
     * "productId", "type", "title", "description", "price", "price_amount_micros",
     * "price_currency_code", "original_price", "original_price_micros", "introductoryPrice",
     * "introductoryPriceAmountMicros", "introductoryPriceCycles", "introductoryPricePeriod".
     * Text that is not a JSON object gives a product with an empty sku.
     */
    public static BillingProduct createWithPurchaseInfo(String purchaseInfo) {
        // The sku starts as "", so null or malformed text still yields a product whose getSku is
        // not null.
        final BillingProduct product = new BillingProduct("");
        product.rawPurchaseInfo = purchaseInfo;
        // The raw text and the parsed map are set before the early returns, so both are kept even
        // when the field reads below are skipped.
        product.dictionary = MRGSJson.mapWithString(purchaseInfo);
        if (purchaseInfo == null) {
            return product;
        }
        final JSONObject json;
        try {
            json = new JSONObject(purchaseInfo);
        } catch (Exception e) {
            return product;
        }
        // Unlike the other fields, a missing productId gives "" rather than null.
        product.sku = json.optString("productId", "");
        product.type = optString(json, "type");
        product.title = optString(json, "title");
        product.description = optString(json, "description");
        product.price = optString(json, "price");
        // Micros go through optNumber, so a JSON number 990000 is stored as the text "990000".
        product.priceMicros = optNumber(json, "price_amount_micros");
        product.currency = optString(json, "price_currency_code");
        product.originalPrice = optString(json, "original_price");
        product.originalPriceMicros = optNumber(json, "original_price_micros");
        product.introductoryPrice = optString(json, "introductoryPrice");
        product.introductoryPriceMicros = optNumber(json, "introductoryPriceAmountMicros");
        product.introductoryPriceCycles = optNumber(json, "introductoryPriceCycles");
        product.introductoryPeriod = optString(json, "introductoryPricePeriod");
        return product;
    }

    private static String optString(JSONObject json, String key) {
        // Null for an absent key or a JSON null, so callers can tell a value that was not given
        // from one given as an empty string.
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    /**
     * Numbers are kept as their decimal text, e.g. 990000 gives "990000".
     */
    private static String optNumber(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        final Object value = json.opt(key);
        // A number is cut to a long first, so 990000 and 990000.0 both give "990000", and a
        // fraction is dropped, e.g. 1.5 gives "1".
        if (value instanceof Number) {
            return Long.toString(((Number) value).longValue());
        }
        // A value that is not a number, such as "990000" sent as a string, is kept as its text.
        return String.valueOf(value);
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getPriceMicros() {
        return priceMicros;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * The only setter; every other field is assigned directly by billing code.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * The current price when no original price was set.
     */
    @Override
    public String getOriginalPrice() {
        // E.g. with price "$0.99" and no original price this returns "$0.99"; when both are null
        // it returns null.
        return originalPrice != null ? originalPrice : price;
    }

    /**
     * The current price micros when no original price micros were set.
     */
    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros != null ? originalPriceMicros : priceMicros;
    }

    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @Override
    public String toString() {
        // Leaves out description, original and introductory prices, receipt, token and payload.
        return getClass().getSimpleName() + "{" +
                "sku='" + sku + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", priceMicros='" + priceMicros + '\'' +
                ", currency='" + currency + '\'' +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }
}
