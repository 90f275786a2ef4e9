package com.android.billingclient.api;

/** Stand-in for Google Play Billing's consume listener (see BillingClient#consumeAsync). */
public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
