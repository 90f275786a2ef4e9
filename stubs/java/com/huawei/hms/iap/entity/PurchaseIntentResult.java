package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

/**
 * Stand-in for Huawei IAP's purchase request answer (the IAP SDK is not part of this code): its
 * Status carries the resolution that opens the payment screen.
 */
public class PurchaseIntentResult extends Result {
}
