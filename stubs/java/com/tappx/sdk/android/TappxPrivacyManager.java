// Stand-in for the Tappx SDK: the privacy manager keeping the IAB US privacy string it was given.
package com.tappx.sdk.android;

public final class TappxPrivacyManager {

    private volatile String usPrivacy;

    TappxPrivacyManager() {
    }

    public void setUSPrivacy(String usPrivacy) {
        this.usPrivacy = usPrivacy;
    }

    /**
     * The US privacy string last set, or null.
     */
    public String getUSPrivacy() {
        return usPrivacy;
    }
}
