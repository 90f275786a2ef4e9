/*
 * Holds everything needed to start one purchase: the product, application and user ids, payload,
 * price details, tokens, and device and app metadata. Values are collected on a mutable Builder
 * and copied into final fields by the private constructor, so a built request's fields never
 * change. build is the single checkpoint: it rejects a missing product, application id or user id
 * and an oversized payload before any request exists.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.ProductInfo2;

/**
 * Instances come only from Builder.build, since the constructor is private.
 */
public final class PurchaseRequest {
    /**
     * Required; build throws when it is null.
     */
    private final ProductInfo2 product;
    private final String applicationId;
    private final String userId;
    private final String callbackUrl;
    /**
     * Optional; at most 255 bytes once encoded, checked in build.
     */
    private final String developerPayload;
    private final String orderId;
    private final String transactionId;
    private final String currency;
    private final String priceText;
    private final String description;
    private final String productName;
    private final String accessToken;
    private final String token;
    private final String openUdid;
    private final String country;
    private final String language;
    private final String appVersion;
    private final String appBuild;
    private final String webTitle;
    private final String appsFlyerId;

    /**
     * Copies each builder field one to one; no checks run here, so all validation has to stay in
     * build.
     */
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
        this.token = builder.token;
        this.openUdid = builder.openUdid;
        this.country = builder.country;
        this.language = builder.language;
        this.appVersion = builder.appVersion;
        this.appBuild = builder.appBuild;
        this.webTitle = builder.webTitle;
        this.appsFlyerId = builder.appsFlyerId;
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

    public final ProductInfo2 getProduct() {
        return product;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getUserId() {
        return userId;
    }

    /**
     * Returns the value passed to Builder.setToken; the getter name differs from the field and
     * setter names.
     */
    public final String getMyGamesAuthToken() {
        return token;
    }

    /**
     * Returns the value passed to setOpenUdid.
     */
    public final String getDeviceId() {
        return openUdid;
    }

    public final String getCountry() {
        return country;
    }

    public final String getLanguage() {
        return language;
    }

    /**
     * Returns the value passed to setAppVersion, while getAppVersionCode below returns the one
     * passed to setAppBuild.
     */
    public final String getAppVersionName() {
        return appVersion;
    }

    public final String getAppVersionCode() {
        return appBuild;
    }

    /**
     * Returns the value passed to setWebTitle.
     */
    public final String getStoreTitle() {
        return webTitle;
    }

    public final String getAppsflyerId() {
        return appsFlyerId;
    }

    /**
     * Each call gives a fresh builder whose fields all start null until their setters run.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters store values as given and return this for chaining; nothing is checked until build.
     * One builder can call build more than once, each call yielding a separate request with the
     * values held at that moment.
     */
    public final static class Builder {
        private ProductInfo2 product;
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
        private String token;
        private String openUdid;
        private String country;
        private String language;
        private String appVersion;
        private String appBuild;
        private String webTitle;
        private String appsFlyerId;

        private Builder() {
        }

        public final Builder setProduct(ProductInfo2 product) {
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

        public final Builder setToken(String token) {
            this.token = token;

            return this;
        }

        public final Builder setOpenUdid(String openUdid) {
            this.openUdid = openUdid;

            return this;
        }

        public final Builder setCountry(String country) {
            this.country = country;

            return this;
        }

        public final Builder setLanguage(String language) {
            this.language = language;

            return this;
        }

        public final Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;

            return this;
        }

        public final Builder setAppBuild(String appBuild) {
            this.appBuild = appBuild;

            return this;
        }

        public final Builder setWebTitle(String webTitle) {
            this.webTitle = webTitle;

            return this;
        }

        public final Builder setAppsFlyerId(String appsFlyerId) {
            this.appsFlyerId = appsFlyerId;

            return this;
        }

        /**
         * Checks run in this order, so a request missing both the product and the user id reports
         * only the product.
         */
        public final PurchaseRequest build() {
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }
            // An empty application id is rejected just like a null one, and the same holds for the
            // user id below.
            if (applicationId == null || applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }
            // The limit is on encoded bytes in the platform default charset, not on characters.
            // For example, 255 ASCII letters pass, but 128 characters that each encode to two
            // bytes give 256 bytes and fail. A null payload skips the check, and unlike the other
            // checks this one throws IllegalStateException.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseRequest(this);
        }

    }
}
