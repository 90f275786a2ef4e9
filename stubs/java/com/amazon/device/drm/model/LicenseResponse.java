package com.amazon.device.drm.model;

/** Stand-in for the Amazon Appstore DRM: the answer to a licence check. */
public final class LicenseResponse {

    public enum RequestStatus {
        LICENSED,
        NOT_LICENSED
    }

    private final RequestStatus requestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    @Override
    public String toString() {
        return "LicenseResponse{requestStatus=" + requestStatus + '}';
    }
}
