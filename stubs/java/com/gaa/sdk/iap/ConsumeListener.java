package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: receives the outcome of consuming a purchase.
 */
public interface ConsumeListener {

    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
