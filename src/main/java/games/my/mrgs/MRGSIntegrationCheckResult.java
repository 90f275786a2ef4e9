/*
 * Immutable holder for the one status an integration check ends with; the constructor stores
 * whatever it is given, null included, and toString only echoes it.
 */
package games.my.mrgs;

/**
 * Outcome of MRGService#checkIntegration. The full report goes to the SDK log.
 */
public final class MRGSIntegrationCheckResult {

    public enum Status {
        /** The server accepted the integration and no module reported a problem. */
        SUCCESS,
        /** The check ran, but problems or recommendations were reported. */
        WARNING,
        /** The check could not run or the server reported an error. */
        FAILED
    }

    /**
     * Set once in the constructor; nothing changes it afterwards.
     */
    private final Status status;

    public MRGSIntegrationCheckResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "MRGSIntegrationCheckResult{status=" + status + '}';
    }
}
