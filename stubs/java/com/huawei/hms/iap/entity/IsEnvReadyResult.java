package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

/**
 * Stand-in for Huawei IAP's environment check answer (the IAP SDK is not part of this code): the
 * return code (0 when IAP can be used) and the carrier id of the account, if any.
 */
public class IsEnvReadyResult extends Result {

    private final int returnCode;
    private final String carrierId;

    public IsEnvReadyResult(int returnCode, String carrierId) {
        this.returnCode = returnCode;
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getCarrierId() {
        return carrierId;
    }
}
