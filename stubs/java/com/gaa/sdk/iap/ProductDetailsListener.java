package com.gaa.sdk.iap;

import java.util.List;

/**
 * Stand-in for ONE store's IAP SDK: receives the product details a query found.
 */
public interface ProductDetailsListener {

    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
