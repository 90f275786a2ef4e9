package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung's IAP helper library: an item the account owns, with its purchase. */
public class OwnedProductVo extends BaseVo {

    private final String paymentId;
    private final String purchaseId;
    private final String purchaseDate;
    private final String passThroughParam;

    public OwnedProductVo(ProductVo product, String paymentId, String purchaseId, String purchaseDate,
                          String passThroughParam) {
        super(product);
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
        this.passThroughParam = passThroughParam;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    /** The developer's string given to startPayment. */
    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String dump() {
        return dumpItem() + "\nPaymentId: " + paymentId + "\nPurchaseId: " + purchaseId
                + "\nPurchaseDate: " + purchaseDate + "\nPassThroughParam: " + passThroughParam;
    }

    @Override
    public String toString() {
        return "OwnedProductVo{" + dump().replace('\n', ' ') + '}';
    }
}
