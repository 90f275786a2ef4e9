package com.gaa.sdk.iap;

import java.util.List;

/**
 * Stand-in for ONE store's IAP SDK: receives the purchases the account owns.
 */
public interface QueryPurchasesListener {

    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
