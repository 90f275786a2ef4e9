// Stand-in for Huawei Mobile Services' push kit (com.huawei.hms:push): the instance id that gives the push token, as on a device without HMS Core.
package com.huawei.hms.aaid;

import android.content.Context;
import android.util.Log;

/**
 * The app instance's push identity. Without HMS Core there is no token: getToken gives null.
 */
public final class HmsInstanceId {

    private static final String TAG = "HmsInstanceId";

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /**
     * The push token; null, as HMS Core is not on this device.
     */
    public String getToken() {
        Log.w(TAG, "getToken failed: HMS Core is not available on this device");
        return null;
    }
}
