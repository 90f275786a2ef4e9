/*
 * Builds a BillingProduct from a JSON object holding productID, title, description, price and
 * priceCurrencyCode. The private constructor behind fromJson throws IllegalArgumentException when
 * productID is missing or empty.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

@Deprecated
public final class JsonBillingProduct extends BillingProduct {

    private JsonBillingProduct(@NonNull JSONObject json) {
        sku = json.optString("productID", "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        // Keys absent from the JSON become empty strings through optString rather than null.
        title = json.optString("title");
        description = json.optString("description");
        price = json.optString("price");
        currency = json.optString("priceCurrencyCode");
    }

    public static JsonBillingProduct fromJson(@NonNull JSONObject json) {
        return new JsonBillingProduct(json);
    }
}
