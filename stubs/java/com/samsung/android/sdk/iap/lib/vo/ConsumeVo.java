package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's IAP helper library: the outcome of consuming one purchase. */
public class ConsumeVo {

    private final String purchaseId;
    private final int statusCode;
    private final String statusString;

    public ConsumeVo(String purchaseId, int statusCode, String statusString) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    /**
     * Only dump and toString read these fields here; Samsung's ConsumeVo also has a getter for
     * each.
     */
    public String dump() {
        return "PurchaseId: " + purchaseId + "\nStatusCode: " + statusCode + "\nStatusString: " + statusString;
    }

    @Override
    public String toString() {
        return "ConsumeVo{" + dump().replace('\n', ' ') + '}';
    }
}
