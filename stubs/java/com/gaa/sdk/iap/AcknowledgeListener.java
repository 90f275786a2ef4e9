package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: receives the outcome of acknowledging a purchase.
 */
public interface AcknowledgeListener {

    void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
}
