package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;

/**
 * Stand-in for Huawei Mobile Services' open device client (HMS Core is not part of this code):
 * only the API the SDK calls.
 */
public interface OpenDeviceClient {

    Task<OdidResult> getOdid();
}
