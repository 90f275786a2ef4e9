package com.amazon.device.iap.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.getPurchaseUpdates,
 * the receipts the account owns.
 */
public final class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus,
                                   UserData userData, List<Receipt> receipts) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        // Unlike the real response, this stub has no flag telling that more receipts follow,
        // because the store sends every receipt at once.
        this.receipts = receipts == null ? Collections.<Receipt>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(receipts));
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse{requestId=" + requestId + ", requestStatus=" + requestStatus
                + ", userData=" + userData + ", receipts=" + receipts + '}';
    }
}
