/*
 * Records which IronSource integration milestones have happened and renders them as a multi-line
 * text block for the integration check.
 */
package games.my.mrgs.ironsource.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

final class IronSourceDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSIronSource";

    /**
     * These flags only ever switch from false to true here; nothing shown resets them.
     */
    private boolean isImpressionReceived = false;
    private boolean isLoadedAdReceived = false;
    private boolean isSegmentsReportingEnabled = false;

    private IronSourceDiagnostic() {
    }

    public void impressionReceived() {
        isImpressionReceived = true;
    }

    public void loadedAdReceived() {
        isLoadedAdReceived = true;
    }

    public void segmentsReportingEnabled() {
        isSegmentsReportingEnabled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is always printed as true.
        return TAG + "{" +
                "\n\tisEnabled: " + true +
                "\n\tisImpressionReceived: " + isImpressionReceived +
                "\n\tisLoadedAdReceived: " + isLoadedAdReceived +
                "\n\tisSegmentsReportingEnabled: " + isSegmentsReportingEnabled +
                "\n}";
    }
}
