package com.gaa.sdk.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ONE store's IAP SDK: what a product details query asks for, the product ids and
 * the product type ("inapp", "auto", "subscription" or "all").
 */
public final class ProductDetailsParams {

    private final List<String> productIdList;
    private final String productType;

    private ProductDetailsParams(List<String> productIdList, String productType) {
        this.productIdList = productIdList;
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getProductIdList() {
        return productIdList;
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private List<String> productIdList;
        private String productType;

        private Builder() {
        }

        public Builder setProductIdList(List<String> productIdList) {
            this.productIdList = productIdList == null ? null : new ArrayList<>(productIdList);
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            if (productIdList == null) {
                throw new IllegalArgumentException("Product id list must be set to query product details");
            }
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set to query product details");
            }
            return new ProductDetailsParams(productIdList, productType);
        }
    }
}
