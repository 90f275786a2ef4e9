/*
 * Read-only view of a store product in which every value, numbers included, is a String;
 * BillingProduct implements it over plain fields.
 */
package games.my.mrgs.billing;

/**
 * A product of a store as the SDK hands it out. Prices come as the store's formatted text and as
 * micros (the amount times 1 000 000) in decimal text; the type is "cons", "noncons" or "subs".
 */
public interface MRGSBillingProduct {

    String getSku();

    String getTitle();

    String getDescription();

    /**
     * The formatted price, e.g. "$0.99".
     */
    String getPrice();

    /**
     * The price in micros as text, e.g. "990000".
     */
    String getPriceMicros();

    /**
     * ISO 4217 currency code of the price.
     */
    String getCurrency();

    String getType();

    /**
     * The price before any discount.
     */
    String getOriginalPrice();

    /**
     * Micros of getOriginalPrice, as decimal text like getPriceMicros.
     */
    String getOriginalPriceMicros();

    String getIntroductoryPrice();

    /**
     * Micros of getIntroductoryPrice, as decimal text like getPriceMicros.
     */
    String getIntroductoryPriceMicros();

    /**
     * Number of billing periods the introductory price lasts.
     */
    String getIntroductoryPriceCycles();

    /**
     * ISO 8601 period of the introductory price, e.g. "P1W".
     */
    String getIntroductoryPeriod();
}
