package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

/** Stand-in for Samsung's IAP helper library: receives the answer of IapHelper.getProductsDetails. */
public interface OnGetProductsDetailsListener {

    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList);
}
