package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.HuaweiStoreStandIn;
import com.huawei.hms.iap.entity.OrderStatusCode;

/**
 * Stand-in for Huawei IAP's result helper (the IAP SDK is not part of this code): reads the result
 * code that the payment screen put in its result Intent. No Intent at all (the screen closed
 * without an answer) reads as a failure.
 */
public final class IapClientHelper {

    private IapClientHelper() {
    }

    public static int parseRespCodeFromIntent(Intent data) {
        if (data == null) {
            return OrderStatusCode.ORDER_STATE_FAILED;
        }
        return data.getIntExtra(HuaweiStoreStandIn.EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_FAILED);
    }
}
