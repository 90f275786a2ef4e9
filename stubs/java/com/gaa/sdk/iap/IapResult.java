package com.gaa.sdk.iap;

/**
 * Stand-in for ONE store's IAP SDK: the result of a store call, a response code (0 is success)
 * and the store's message.
 */
public final class IapResult {

    private final int responseCode;
    private final String message;

    IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == OneStoreStandIn.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IapResult{responseCode=" + responseCode + ", message='" + message + "'}";
    }
}
