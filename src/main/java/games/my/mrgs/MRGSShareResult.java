/*
 * Read-only contract: one of three statuses plus the package of the chosen app.
 */
package games.my.mrgs;

/**
 * Outcome of MRGSApplication#share: the status and, when the system reports it, the package of
 * the app the user chose.
 */
public interface MRGSShareResult {

    enum Status {
        SHARED,
        NOT_SHARED,
        UNKNOWN
    }

    Status getStatus();

    String getChosenApp();
}
