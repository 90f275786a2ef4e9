package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: receives the result of a store flow that has no other data
 * (the update or install flow of the store services).
 */
public interface IapResultListener {

    void onResponse(IapResult iapResult);
}
