/*
 * No getReturnCode here, unlike the SDK's; only errMsg tells a cancel from another failure.
 */
package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei IAP's purchase outcome (the IAP SDK is not part of this code): the purchase
 * data JSON and its signature, or the error message of a purchase that did not complete.
 */
public class PurchaseResultInfo {

    private String inAppPurchaseData;
    private String inAppDataSignature;
    private String errMsg;

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public void setInAppPurchaseData(String inAppPurchaseData) {
        this.inAppPurchaseData = inAppPurchaseData;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }

    public void setInAppDataSignature(String inAppDataSignature) {
        this.inAppDataSignature = inAppDataSignature;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
