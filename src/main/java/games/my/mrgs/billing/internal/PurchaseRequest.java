package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.ProductInfo;

/**
 * Immutable description of one purchase. The Builder enforces only product, applicationId, userId
 * and the payload size; every other field may be null.
 */
public final class PurchaseRequest {
    private final ProductInfo product;
    private final String applicationId;
    private final String userId;
    private final String callbackUrl;
    private final String developerPayload;
    private final String orderId;
    private final String transactionId;
    private final String currency;
    private final String priceText;
    private final String description;
    private final String productName;
    private final String accessToken;

    private PurchaseRequest(Builder builder) {
        this.product = builder.product;
        this.applicationId = builder.applicationId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.productName = builder.productName;
        this.priceText = builder.priceText;
        this.currency = builder.currency;
        this.description = builder.description;
        this.transactionId = builder.transactionId;
        this.orderId = builder.orderId;
        this.accessToken = builder.accessToken;
        this.callbackUrl = builder.callbackUrl;
    }

    public final String getApplicationId() {
        return applicationId;
    }

    public final String getOrderId() {
        return orderId;
    }

    public final String getTransactionId() {
        return transactionId;
    }

    public final String getCallbackUrl() {
        return callbackUrl;
    }

    public final String getCurrency() {
        return currency;
    }

    public final String getDeveloperPayload() {
        return developerPayload;
    }

    public final String getPriceText() {
        return priceText;
    }

    public final String getDescription() {
        return description;
    }


    public final String getProductName() {
        return productName;
    }

    public final ProductInfo getProduct() {
        return product;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getUserId() {
        return userId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters do not check their input. All checks run together in build().
     */
    public final static class Builder {
        private ProductInfo product;
        private String applicationId;
        private String userId;
        private String developerPayload;
        private String description;
        private String productName;
        private String priceText;
        private String transactionId;
        private String orderId;
        private String currency;
        private String callbackUrl;
        private String accessToken;

        private Builder() {
        }

        public final Builder setProduct(ProductInfo product) {
            this.product = product;
            return this;
        }

        public final Builder setOrderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public final Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;

            return this;
        }

        public final Builder setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;

            return this;
        }

        public final Builder setCurrency(String currency) {
            this.currency = currency;

            return this;
        }

        public final Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;

            return this;
        }

        public final Builder setPriceText(String priceText) {
            this.priceText = priceText;

            return this;
        }

        public final Builder setDescription(String description) {
            this.description = description;

            return this;
        }

        public final Builder setProductName(String productName) {
            this.productName = productName;

            return this;
        }

        public final Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;

            return this;
        }

        public final Builder setUserId(String userId) {
            this.userId = userId;

            return this;
        }

        public final Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;

            return this;
        }

        /**
         * Checks run in this order, so the first missing value is the one reported.
         */
        public final PurchaseRequest build() {
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }
            if (applicationId == null || applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }
            // The limit counts encoded bytes in the platform default charset, not characters, so
            // multi-byte text reaches 255 sooner. This check throws IllegalStateException, while
            // the checks above throw IllegalArgumentException.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseRequest(this);
        }

    }
}
