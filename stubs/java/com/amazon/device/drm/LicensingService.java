package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

/**
 * Stand-in for the Amazon Appstore DRM: there is no Appstore licence on this device, so a licence
 * check always answers NOT_LICENSED (asynchronously, on the main looper), and the SDK runs in
 * PRODUCTION mode (never the sandbox).
 */
public final class LicensingService {

    private LicensingService() {
    }

    public static void verifyLicense(final Context context, final LicensingListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null");
        }
        // Always NOT_LICENSED in this stub, whatever the install; the real Appstore service checks
        // the device's licence and can answer LICENSED.
        final LicenseResponse response = new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED);
        new Handler(Looper.getMainLooper()).post(() -> listener.onLicenseCommandResponse(response));
    }

    /** The name of the mode the SDK runs in, one of {@link AppstoreSDKModes}. */
    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.PRODUCTION.name();
    }
}
