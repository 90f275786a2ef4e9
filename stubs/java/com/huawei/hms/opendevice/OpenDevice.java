package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Tasks;

/**
 * Stand-in for Huawei Mobile Services' open device entry point (HMS Core is not part of this
 * code): only the API the SDK calls. Its client answers as a device without HMS Core does: the
 * ODID task fails.
 */
public final class OpenDevice {

    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        // The context is ignored, and getOdid always fails, even on a device that has HMS Core;
        // the real client asks HMS Core for the ODID and can succeed.
        return () -> Tasks.fromException(new IllegalStateException("HMS Core is not available on this device"));
    }
}
