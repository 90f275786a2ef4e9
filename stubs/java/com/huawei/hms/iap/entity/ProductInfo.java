package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei IAP's product details (the IAP SDK is not part of this code): one product
 * the store on this device sells. The stand-in store has no discounts, so the original price is the
 * current price.
 */
public class ProductInfo {

    private final String productId;
    private final String productName;
    private final String productDesc;
    private final String price;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, String productName, String productDesc, String price, long microsPrice,
                       String currency) {
        this.productId = productId;
        this.productName = productName;
        this.productDesc = productDesc;
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getPrice() {
        return price;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getOriginalLocalPrice() {
        return price;
    }

    public long getOriginalMicroPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
