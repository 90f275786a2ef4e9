/*
 * Keeps, for the whole process, two flags: whether loadContent and whether showContent were ever
 * called on an own ad. The ad code sets them through
 * MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class). They are later turned into the
 * integration report and into a hint when a show came without a load.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The own ads' part of the integration check: whether the game loaded and showed an ad. Flags are
 * only ever set.
 */
public final class AdsDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAdvertising";

    /**
     * Volatile because loadContent and showContent set these on whatever thread the game calls
     * from, while the report may be built on another.
     */
    private volatile boolean isLoadContentCalled;
    private volatile boolean isShowContentCalled;

    private AdsDiagnostic() {
    }

    public void loadContent() {
        isLoadContentCalled = true;
    }

    public void showContent() {
        isShowContentCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is written as a constant true; only the two call flags vary.
        return TAG + "{" +
                "\n\tisEnabled: " + true +
                "\n\tisLoadContentCalled: " + isLoadContentCalled +
                "\n\tisShowContentCalled: " + isShowContentCalled +
                "\n}";
    }

    /**
     * An ad can only be shown once it was loaded.
     */
    @Override
    public String getRecommendations() {
        if (isShowContentCalled && !isLoadContentCalled) {
            return "MRGSAdvertising: showContent was called but no ad was ever loaded. "
                    + "Call MRGSAdvert#loadContent and wait for onAdvertisingLoaded before showing.\n";
        }
        // An empty string means there is nothing to recommend.
        return "";
    }
}
