package com.android.billingclient.api;

/** Stand-in for Google Play Billing's acknowledge listener (see BillingClient#acknowledgePurchase). */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
