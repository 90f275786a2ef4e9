/*
 * Holds one purchase record parsed from JSON text and reads order, product and state fields from
 * it on demand. It accepts any JSON object, unlike the product wrapper, so getProductId can return
 * an empty string. Equality and hashing share the serialized JSON text.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseInfo {

    private final JSONObject json;

    /**
     * Throws only when the text is not a JSON object; no field is required.
     */
    PurchaseInfo(String jsonText) throws JSONException {
        this.json = new JSONObject(jsonText);
    }

    public final String getOrderId() {
        return this.json.optString("orderId");
    }

    public final String getJson() {
        return this.json.toString();
    }

    /**
     * Returns 1 when purchaseState is missing or cannot be read as a number; a numeric string such
     * as "0" is converted to 0.
     */
    public final int getPurchaseState() {
        return this.json.optInt("purchaseState", 1);
    }

    public final String getProductId() {
        return this.json.optString("productId");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PurchaseInfo)) {
            return false;
        }
        PurchaseInfo other = (PurchaseInfo) obj;
        return TextUtils.equals(this.json.toString(), other.json.toString());
    }

    @Override
    public final int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public final String toString() {
        return "Purchase. Json: " + this.json;
    }
}
