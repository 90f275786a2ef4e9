/*
 * No continuation token here, unlike the SDK.
 */
package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei IAP's owned purchases query (the IAP SDK is not part of this code): the price
 * type (0 consumable, 1 non-consumable, 2 subscription) whose purchases to list.
 */
public class OwnedPurchasesReq {

    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
