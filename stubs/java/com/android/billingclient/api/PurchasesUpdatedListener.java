package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing's purchase-updates listener: gets the outcome of each billing
 * flow (see BillingClient#launchBillingFlow); purchases is null when nothing was bought.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
