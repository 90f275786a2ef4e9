package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Amazon Appstore IAP SDK: the answer to PurchasingService.purchase. */
public final class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_PURCHASED,
        NOT_SUPPORTED
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final Receipt receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData,
                            Receipt receipt) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipt = receipt;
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

    /** The new purchase's receipt; null unless the request was SUCCESSFUL. */
    public Receipt getReceipt() {
        return receipt;
    }

    /** The response as JSON: requestId, requestStatus, userId, marketplace and receipt. */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject();
        try {
            json.put("requestId", String.valueOf(requestId));
            json.put("requestStatus", requestStatus.name());
            if (userData != null) {
                json.put("userId", userData.getUserId());
                json.put("marketplace", userData.getMarketplace());
            }
            if (receipt != null) {
                json.put("receipt", receipt.toJSON());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "PurchaseResponse{requestId=" + requestId + ", requestStatus=" + requestStatus
                + ", userData=" + userData + ", receipt=" + receipt + '}';
    }
}
