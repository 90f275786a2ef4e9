package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: the purchase to acknowledge.
 */
public final class AcknowledgeParams {

    private final PurchaseData purchaseData;

    private AcknowledgeParams(PurchaseData purchaseData) {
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

        public AcknowledgeParams build() {
            if (purchaseData == null) {
                throw new IllegalArgumentException("Purchase data must be set to acknowledge a purchase");
            }
            return new AcknowledgeParams(purchaseData);
        }
    }
}
