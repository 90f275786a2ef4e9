/*
 * No continuation token here; all owned purchases arrive at once, where the SDK pages them.
 */
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

/**
 * Stand-in for Huawei IAP's owned purchases answer (the IAP SDK is not part of this code): three
 * lists paired by index, the product ids, the purchase data JSON and the signature of each.
 */
public class OwnedPurchasesResult extends Result {

    private final List<String> itemList;
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> itemList, List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        this.itemList = itemList;
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
