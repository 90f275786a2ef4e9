package com.android.billingclient.api;

/** Stand-in for Google Play Billing's connection listener: told when the client is set up (see BillingClient). */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
