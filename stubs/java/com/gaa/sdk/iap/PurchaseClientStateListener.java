package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: told when the connection to the store service is set up or
 * lost.
 */
public interface PurchaseClientStateListener {

    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
