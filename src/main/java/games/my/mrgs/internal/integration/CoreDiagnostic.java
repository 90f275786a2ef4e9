/*
 * Reports the SDK core's state for the integration check as one tagged, tab-indented text block.
 * It covers whether the service is initialized, the app id, whether billing was reported as
 * enabled, and which application-run calls SelfDiagnostics.core recorded.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

/**
 * The SDK core's part of the integration check: the start of the service and of the session.
 */
public final class CoreDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGService";

    /**
     * Set only by billingEnabled and never reset. It is volatile so that a report built on another
     * thread sees the call.
     */
    private volatile boolean isBillingEnabled;

    /**
     * Private: the instance comes from MRGSIntegrationCheck.getDiagnosticInfo, which makes the
     * constructor accessible through reflection.
     */
    private CoreDiagnostic() {
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }

    @Override
    public String getIntegrationResult() {
        final SelfDiagnostics.Core core = SelfDiagnostics.core;
        return TAG + "{"
                + "\n\tisInitialized: " + MRGService.getInstance().isInitialized()
                + "\n\tappId: " + MRGSApplication.getInstance().getAppId()
                + "\n\tisBillingEnabled: " + isBillingEnabled
                + "\n\tisApplicationRunCalled: " + core.isApplicationRunCalled()
                + "\n\tisApplicationRunWithDeviceIdCalled: " + core.isApplicationRunWithDeviceIdCalled()
                + "\n\tisApplicationRunRequestCalled: " + core.isApplicationRunRequestCalled()
                + "\n}";
    }
}
