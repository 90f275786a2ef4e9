/*
 * Collects Facebook module state for the integration check report. Module init passes in the found
 * params, which are null when Facebook is absent or disabled, and initialized() sets a flag; the
 * report methods render that state as text.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class FBDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthenticationFacebook";
    /**
     * Null means no params were found or they were disabled, and the report then shows isEnabled
     * as false.
     */
    private MRGSFacebookAuthParams facebookParams;
    private boolean isFacebookInitialized;

    private FBDiagnostic() {

    }

    public void setParams(MRGSFacebookAuthParams facebookParams) {
        this.facebookParams = facebookParams;
    }

    public void initialized() {
        isFacebookInitialized = true;
    }

    @Override
    public String getIntegrationResult() {
        return TAG + "{"
                + "\n\tisEnabled: " + (facebookParams != null)
                + "\n\tisInitialized: " + isFacebookInitialized
                + "\n"
                + '}';
    }

    @Override
    public String getSettingsInfo() {
        return facebookParams != null ? facebookParams.toString() : TAG + "{ empty }";
    }

    @Override
    public boolean hasSettings() {
        // Settings are reported even when params are null, in which case getSettingsInfo gives the
        // empty placeholder.
        return true;
    }
}
