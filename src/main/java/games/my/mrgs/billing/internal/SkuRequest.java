/*
 * Carries an application id and a list of SKUs; the builder copies the list it is given, and build
 * requires both values before creating the request.
 */
package games.my.mrgs.billing.internal;

import java.util.ArrayList;
import java.util.List;

public final class SkuRequest {
    private final List<String> skus;
    private final String appId;

    private SkuRequest(ArrayList<String> skus, String appId) {
        this.skus = skus;
        this.appId = appId;
    }

    public final String getAppId() { return appId; }
    public final List<String> getSkus() { return skus; }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String appId;
        private ArrayList<String> skus;

        private Builder() {
        }

        /**
         * Copies into a new ArrayList, so later changes to the caller's list are not seen; a null
         * list throws NullPointerException here.
         */
        public final Builder setSkus(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public final Builder setAppId(String appId) {
            this.appId = appId;

            return this;
        }

        public final SkuRequest build() {
            // Triggered when setSkus was never called; an empty list passes.
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            return new SkuRequest(skus, appId);
        }
    }
}
