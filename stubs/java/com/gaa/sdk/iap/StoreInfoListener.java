package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: receives the market code of the store the account uses.
 */
public interface StoreInfoListener {

    void onStoreInfoResponse(IapResult iapResult, String storeCode);
}
