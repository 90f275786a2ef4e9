package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

/** Stand-in for the Amazon Appstore DRM: receives the answer of LicensingService.verifyLicense. */
public interface LicensingListener {

    void onLicenseCommandResponse(LicenseResponse licenseResponse);
}
