package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

/**
 * Stand-in for Huawei IAP's consume answer (the IAP SDK is not part of this code): its Status says
 * the purchase was used up; the SDK reads nothing else from it.
 */
public class ConsumeOwnedPurchaseResult extends Result {
}
