/*
 * Supplies fixed asset paths for the four flow pages and turns the restrict page off. Every getter
 * returns a constant, so all instances behave the same.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

/**
 * The flow's pages in the app's assets, next to the page texts (coppa/mrgscoppa_langs.json); an
 * underage user is asked for a parent's e-mail rather than stopped.
 */
final class COPPAParameters extends MRGSCOPPAParameters {

    /**
     * Paths are relative to the assets root, and all four pages sit in the coppa folder.
     */
    private static final String BIRTHDAY_FILE = "coppa/mrgscoppa_birthday.html";
    private static final String EMAIL_FILE = "coppa/mrgscoppa_email.html";
    private static final String CHECK_FILE = "coppa/mrgscoppa_check.html";
    private static final String RESTRICT_FILE = "coppa/mrgscoppa_restrict.html";

    @NonNull
    @Override
    public String getBirthdayFile() {
        return BIRTHDAY_FILE;
    }

    @NonNull
    @Override
    public String getEmailFile() {
        return EMAIL_FILE;
    }

    @NonNull
    @Override
    public String getCheckFile() {
        return CHECK_FILE;
    }

    @NonNull
    @Override
    public String getRestrictFile() {
        return RESTRICT_FILE;
    }

    @Override
    public boolean isRestrictEnabled() {
        // Always false, so an underage user goes to the e-mail page; RESTRICT_FILE is still handed
        // out by its getter.
        return false;
    }
}
