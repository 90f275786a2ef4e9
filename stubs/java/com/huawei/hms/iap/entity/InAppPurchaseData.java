/*
 * Only four getters here; the SDK's class also reads price, payload and others.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Huawei IAP's purchase data (the IAP SDK is not part of this code): reads the fields
 * of a purchase from its JSON. A purchase state missing from the JSON reads as Integer.MIN_VALUE,
 * the store's "initialized" state.
 */
public class InAppPurchaseData {

    private final JSONObject json;

    public InAppPurchaseData(String jsonString) throws JSONException {
        this.json = new JSONObject(jsonString);
    }

    public String getOrderID() {
        return json.optString("orderId");
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", Integer.MIN_VALUE);
    }
}
