package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for ONE store's IAP SDK: a purchase, read from the store's purchase JSON (orderId,
 * packageName, productId, purchaseTime, purchaseId, purchaseToken, purchaseState, quantity,
 * developerPayload, acknowledgeState, and recurringState for auto-renewing products), with the
 * store's signature of that JSON.
 */
public final class PurchaseData {

    /** purchaseState of a completed purchase. */
    static final int STATE_PURCHASED = 0;
    /** acknowledgeState of an acknowledged purchase. */
    static final int ACKNOWLEDGED = 1;

    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private final int quantity;
    private final int acknowledgeState;

    PurchaseData(String originalJson, String signature) {
        try {
            final JSONObject json = new JSONObject(originalJson);
            this.originalJson = originalJson;
            this.signature = signature;
            this.orderId = json.optString("orderId");
            this.productId = json.getString("productId");
            this.purchaseToken = json.getString("purchaseToken");
            this.purchaseState = json.optInt("purchaseState", STATE_PURCHASED);
            this.quantity = json.optInt("quantity", 1);
            this.acknowledgeState = json.optInt("acknowledgeState", 0);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Malformed purchase data: " + originalJson, e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    /** 0 purchased; other values are purchases that did not complete. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isAcknowledged() {
        return acknowledgeState == ACKNOWLEDGED;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "PurchaseData: " + originalJson;
    }
}
