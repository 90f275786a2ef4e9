package com.huawei.hms.iap;

import android.content.Context;

/**
 * Stand-in for Huawei IAP's entry point (the IAP SDK is not part of this code): hands out clients
 * of the stand-in store on this device (HuaweiStoreStandIn).
 */
public final class Iap {

    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new StandInIapClient(context);
    }
}
