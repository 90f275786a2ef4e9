package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

/**
 * Stand-in for Samsung's IAP helper library: checks on the store app. The stand-in store
 * (SamsungStoreStandIn) is always present on this device.
 */
public final class HelperUtil {

    private HelperUtil() {
    }

    /** HelperDefine.DIALOG_TYPE_NONE (0) when the store app is installed and usable. */
    public static int checkAppsPackage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Always DIALOG_TYPE_NONE here, without looking for the store app; Samsung's helper checks
        // that the store is installed and valid and can report otherwise.
        return HelperDefine.DIALOG_TYPE_NONE;
    }
}
