/*
 * Immutable holder of one share's status and chosen app. It is filled once through the constructor
 * and read back through the MRGSShareResult getters, with toString giving a compact form for logs.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSShareResult;

final class ShareResultImpl implements MRGSShareResult {

    private final Status status;
    private final String chosenApp;

    ShareResultImpl(Status status, String chosenApp) {
        this.status = status;
        this.chosenApp = chosenApp;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getChosenApp() {
        return chosenApp;
    }

    @Override
    public String toString() {
        return "ShareResult{status=" + status + ", chosenApp=" + chosenApp + "}";
    }
}
