package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

import java.util.ArrayList;

/** Stand-in for Samsung's IAP helper library: receives the answer of IapHelper.consumePurchasedItems. */
public interface OnConsumePurchasedItemsListener {

    void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumeList);
}
