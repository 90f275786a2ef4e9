// Stand-in for the Tappx SDK: the entry point that hands out the app's privacy manager.
package com.tappx.sdk.android;

import android.content.Context;

public final class Tappx {

    private static final TappxPrivacyManager PRIVACY_MANAGER = new TappxPrivacyManager();

    private Tappx() {
    }

    /**
     * The one privacy manager of the app, so what one call sets the next one reads.
     */
    public static TappxPrivacyManager getPrivacyManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        return PRIVACY_MANAGER;
    }
}
