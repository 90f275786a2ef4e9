package com.samsung.android.sdk.iap.lib.vo;

/**
 * Stand-in for Samsung's IAP helper library: the result code of a request, HelperDefine.IAP_ERROR_NONE
 * (0) on success.
 */
public class ErrorVo {

    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + "\nErrorString: " + errorString;
    }

    @Override
    public String toString() {
        return "ErrorVo{errorCode=" + errorCode + ", errorString='" + errorString + "'}";
    }
}
