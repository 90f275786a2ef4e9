package com.amazon.device.iap.model;

/** Stand-in for the Amazon Appstore IAP SDK: the Appstore account signed in on this device. */
public final class UserData {

    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        return "UserData{userId='" + userId + "', marketplace='" + marketplace + "'}";
    }
}
