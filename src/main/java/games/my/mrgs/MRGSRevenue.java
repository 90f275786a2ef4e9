/*
 * Immutable description of one external purchase, turned into a JSON object with three keys whose
 * names come from MRGSDefine.
 */
package games.my.mrgs;

import static games.my.mrgs.internal.MRGSDefine.J_CURRENCY;
import static games.my.mrgs.internal.MRGSDefine.J_PRICE;
import static games.my.mrgs.internal.MRGSDefine.J_PRODUCT_ID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Revenue of a purchase made outside the SDK's billing, reported with MetricsCenter.addPurchaseEvent.
 */
public final class MRGSRevenue {
    private final String productId;
    private final double price;
    private final String currency;

    public MRGSRevenue(String productId, double price, String currency) {
        this.productId = productId;
        this.price = price;
        this.currency = currency;
    }

    /**
     * A new JSONObject is built on each call; org.json rejects a NaN or infinite price with
     * JSONException, and a null productId or currency leaves that key out.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put(J_PRODUCT_ID, productId)
                .put(J_PRICE, price)
                .put(J_CURRENCY, currency);
    }
}
