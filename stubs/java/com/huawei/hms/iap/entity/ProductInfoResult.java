package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.List;

/**
 * Stand-in for Huawei IAP's product query answer (the IAP SDK is not part of this code): the
 * products found, in the order they were asked for.
 */
public class ProductInfoResult extends Result {

    private final List<ProductInfo> productInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        this.productInfoList = productInfoList;
    }

    public List<ProductInfo> getProductInfoList() {
        return productInfoList;
    }
}
