package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: the purchase to consume.
 */
public final class ConsumeParams {

    private final PurchaseData purchaseData;

    private ConsumeParams(PurchaseData purchaseData) {
        this.purchaseData = purchaseData;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static final class Builder {
        private PurchaseData purchaseData;

        private Builder() {
        }

        public Builder setPurchaseData(PurchaseData purchaseData) {
            this.purchaseData = purchaseData;
            return this;
        }

        public ConsumeParams build() {
            if (purchaseData == null) {
                throw new IllegalArgumentException("Purchase data must be set to consume a purchase");
            }
            return new ConsumeParams(purchaseData);
        }
    }
}
