package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.getProductData, the
 * known products by sku and the skus the store does not know.
 */
public final class ProductDataResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus,
                               Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.productData = productData == null ? null
                : Collections.unmodifiableMap(new LinkedHashMap<>(productData));
        this.unavailableSkus = unavailableSkus == null ? null
                : Collections.unmodifiableSet(new LinkedHashSet<>(unavailableSkus));
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** Products by sku; null unless the request was SUCCESSFUL. */
    public Map<String, Product> getProductData() {
        return productData;
    }

    /** Requested skus the store does not offer; null unless the request was SUCCESSFUL. */
    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }

    @Override
    public String toString() {
        return "ProductDataResponse{requestId=" + requestId + ", requestStatus=" + requestStatus
                + ", productData=" + productData + ", unavailableSkus=" + unavailableSkus + '}';
    }
}
