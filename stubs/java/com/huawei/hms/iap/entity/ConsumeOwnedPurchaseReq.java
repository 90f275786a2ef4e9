package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei IAP's consume request (the IAP SDK is not part of this code): the purchase
 * token of the owned consumable to use up.
 */
public class ConsumeOwnedPurchaseReq {

    private String purchaseToken;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
