/*
 * Records whether the game loaded and showed the showcase, through two volatile flags set by
 * loadContent and showContent, and reports them as text in getIntegrationResult.
 */
package games.my.mrgs.showcase.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The showcase's part of the integration check: whether the game loaded and opened the showcase.
 * Flags are only ever set.
 */
public final class ShowcaseDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSShowcase";

    private volatile boolean isLoadContentCalled;
    private volatile boolean isShowContentCalled;

    private ShowcaseDiagnostic() {
    }

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is always reported as true; the two flags print as true or false.
        return TAG + "{" +
                "\n\tisEnabled: " + true +
                "\n\tisLoadContentCalled: " + isLoadContentCalled +
                "\n\tisShowContentCalled: " + isShowContentCalled +
                "\n}";
    }
}
