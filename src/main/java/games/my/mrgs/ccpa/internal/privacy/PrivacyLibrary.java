package games.my.mrgs.ccpa.internal.privacy;

/**
 * One library in the application that takes the user's CCPA choice.
 */
interface PrivacyLibrary {

    /**
     * True when the library is in the application.
     */
    boolean isLibraryExists();

    /**
     * Tells the library that it may sell (share) the user's data.
     */
    void allowShareData();

    /**
     * Tells the library that the user opted out of selling their data.
     */
    void preventShareData();
}
