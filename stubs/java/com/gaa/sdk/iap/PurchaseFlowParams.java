package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: what a purchase flow buys, the product, its type, the
 * quantity, the developer payload and the game's user id.
 */
public final class PurchaseFlowParams {

    private final String productId;
    private final String productType;
    private final int quantity;
    private final String developerPayload;
    private final String gameUserId;

    private PurchaseFlowParams(Builder builder) {
        this.productId = builder.productId;
        this.productType = builder.productType;
        this.quantity = builder.quantity;
        this.developerPayload = builder.developerPayload;
        this.gameUserId = builder.gameUserId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductId() {
        return productId;
    }

    String getProductType() {
        return productType;
    }

    int getQuantity() {
        return quantity;
    }

    String getDeveloperPayload() {
        return developerPayload;
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private int quantity = 1;
        private String developerPayload;
        private String gameUserId;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setQuantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            this.gameUserId = gameUserId;
            return this;
        }

        public PurchaseFlowParams build() {
            if (productId == null || productId.isEmpty()) {
                throw new IllegalArgumentException("Product id must be set to launch a purchase flow");
            }
            return new PurchaseFlowParams(this);
        }
    }
}
