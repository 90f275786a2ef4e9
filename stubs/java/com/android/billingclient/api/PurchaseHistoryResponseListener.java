package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's purchase-history listener (see BillingClient#queryPurchaseHistoryAsync). */
public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
