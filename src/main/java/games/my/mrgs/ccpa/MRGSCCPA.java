package games.my.mrgs.ccpa;

/**
 * The California Consumer Privacy Act: whether it applies to the user and the user's "do not
 * sell my personal information" choice.
 */
public abstract class MRGSCCPA {

    /**
     * @return true when the server found the user under CCPA
     */
    public abstract boolean isUnderCCPA();

    /**
     * @return 0 (the default) when the user allows selling their data, 1 when they opted out
     */
    public abstract int getCCPAUserPreference();

    /**
     * Stores the user's choice: 0 allows selling their data, 1 opts out.
     */
    public abstract void setCCPAUserPreference(int preference);
}
