package com.huawei.hms.support.api.client;

/**
 * Stand-in for HMS Core's base result (HMS Core is not part of this code): a result that carries
 * the Status of the call that produced it.
 */
public abstract class Result {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
