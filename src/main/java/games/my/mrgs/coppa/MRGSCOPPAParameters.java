package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * What the COPPA flow shows: the pages (HTML files in the app's assets, paths relative to the
 * assets root) and whether an underage user is stopped at the restrict page instead of being asked
 * for a parent's e-mail.
 */
public abstract class MRGSCOPPAParameters {

    /**
     * @return the page asking the user's date of birth
     */
    @NonNull
    public abstract String getBirthdayFile();

    /**
     * @return the page asking a parent's e-mail address
     */
    @NonNull
    public abstract String getEmailFile();

    /**
     * @return the page waiting for the parent's confirmation
     */
    @NonNull
    public abstract String getCheckFile();

    /**
     * @return the page telling an underage user that the game is not available
     */
    @NonNull
    public abstract String getRestrictFile();

    /**
     * @return true when an underage user gets the restrict page instead of the e-mail page
     */
    public abstract boolean isRestrictEnabled();
}
