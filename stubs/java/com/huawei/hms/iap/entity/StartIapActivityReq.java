package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei IAP's store page request (the IAP SDK is not part of this code): the page
 * type, 2 being the subscription manager.
 */
public class StartIapActivityReq {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
