/*
 * Records whether Google Sign-In parameters were supplied and whether initialization finished, and
 * formats both for integration diagnostics.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GoogleSignInDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthenticationGoogleSignIn";

    /**
     * Null until setGoogleSignInParams is called; hasSettings and getSettingsInfo both branch on
     * it.
     */
    @Nullable
    MRGSGoogleSignInParams googleSignInParams;

    private boolean isGoogleSignInInitialized;

    private GoogleSignInDiagnostic() {
    }

    public void setGoogleSignInParams(@NonNull MRGSGoogleSignInParams googleSignInParams) {
        this.googleSignInParams = googleSignInParams;
    }

    /**
     * One-way flag: once set, no method here clears it.
     */
    public void initialized() {
        this.isGoogleSignInInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        return googleSignInParams != null;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled reflects only whether params were set, not whether initialization ran.
        return TAG + "{\n" +
                "\tisEnabled: " + hasSettings() + '\n' +
                "\tisInitialized: " + isGoogleSignInInitialized + '\n' +
                '}';
    }

    @Override
    public String getSettingsInfo() {
        return googleSignInParams != null ? googleSignInParams.toString() : "MRGSAuthenticationGoogleSignIn{ empty }";
    }
}
