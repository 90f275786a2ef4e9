package com.gaa.sdk.iap;

import java.util.List;

/**
 * Stand-in for ONE store's IAP SDK: receives the outcome of a purchase flow; the list is null when
 * nothing was bought.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
