/*
 * Extends Exception here, not ApiException as in the SDK.
 */
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

/**
 * Stand-in for Huawei IAP's call failure (the IAP SDK is not part of this code): the exception of a
 * failed IAP task, carrying the Status with the store's result code.
 */
public class IapApiException extends Exception {

    private final Status status;

    public IapApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
