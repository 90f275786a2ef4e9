// Stand-in for Huawei Mobile Services' push kit (com.huawei.hms:push): the messaging entry point, as on a device without HMS Core.
package com.huawei.hms.push;

import android.content.Context;

/**
 * The push kit's settings for the app. Without HMS Core nothing is registered: the auto-init
 * switch is only kept.
 */
public final class HmsMessaging {

    private static HmsMessaging instance;

    private volatile boolean autoInitEnabled;

    private HmsMessaging() {
    }

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    /**
     * Whether a token is generated at app start; without HMS Core none is.
     */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
