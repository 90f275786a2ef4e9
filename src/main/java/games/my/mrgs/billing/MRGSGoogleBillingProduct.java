/*
 * Builds a billing product from a Google Play SkuDetails object by copying its price, intro-offer,
 * currency, type, title and description values into the inherited BillingProduct fields in one
 * constructor pass. The original JSON is also kept raw and parsed into a map, from which a
 * purchase token and a nested developer payload are read when present. The SkuDetails object
 * itself is retained so callers can reach it or its JSON later.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

final class MRGSGoogleBillingProduct extends BillingProduct {

    private final SkuDetails skuDetails;

    private MRGSGoogleBillingProduct(@NonNull SkuDetails details) {
        this.skuDetails = details;
        // The raw JSON is stored and parsed in one step; the null checks below allow for the
        // parsed map being null.
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo = details.getOriginalJson());
        sku = details.getSku();
        originalPrice = details.getOriginalPrice();
        // Micros amounts are kept as decimal strings, so 990000 micros becomes "990000".
        originalPriceMicros = Long.toString(details.getOriginalPriceAmountMicros());
        introductoryPrice = details.getIntroductoryPrice();
        introductoryPeriod = details.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(details.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(details.getIntroductoryPriceAmountMicros());
        price = details.getPrice();
        priceMicros = Long.toString(details.getPriceAmountMicros());
        currency = details.getPriceCurrencyCode();
        type = details.getType();
        title = details.getTitle();
        description = details.getDescription();
        if (dictionary != null && dictionary.containsKey("purchaseToken")) {
            purchaseToken = (String) dictionary.valueForKey("purchaseToken");
        }
        // The developer payload is stored as a nested JSON object
        if (dictionary != null && dictionary.containsKey("developerPayload")) {
            // The payload value is itself a JSON string whose inner key repeats the name
            // "developerPayload", so it is parsed a second time.
            MRGSMap payload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));
            if (payload != null) {
                developerPayload = (String) payload.objectForKey("developerPayload");
            }
        }
    }

    @NonNull
    static MRGSGoogleBillingProduct fromGoogleDetails(@NonNull SkuDetails details) {
        return new MRGSGoogleBillingProduct(details);
    }

    @NonNull
    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    @NonNull
    String getSkuDetailsOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    public boolean hasIntroductoryPrice() {
        // All three intro-offer strings must be non-empty; a price without a period, or the
        // reverse, reports no intro price.
        return !MRGSStringUtils.isEmpty(introductoryPrice) && !MRGSStringUtils.isEmpty(introductoryPeriod) && !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }
}
