package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei IAP's purchase request (the IAP SDK is not part of this code): the product,
 * its price type (0 consumable, 1 non-consumable, 2 subscription) and an optional developer
 * payload that comes back in the purchase data.
 */
public class PurchaseIntentReq {

    private String productId;
    private int priceType;
    private String developerPayload;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }
}
