/*
 * Maps each sign-in failure to a fixed numeric code from 1 to 6 and a default message. A code and
 * its text travel together from the constant to the MRGSError that callers receive.
 */
package games.my.mrgs.authentication;

/**
 * Error codes of the sign-in module, each with its default text. The errors reach callers as
 * {@link games.my.mrgs.MRGSError} with {@link #code} as the error code (see AuthErrors).
 */
public enum MRGSAuthenticationError {
    /** The network's service answered with an error, or the request could not be made. */
    API_ERROR(1, "API error."),
    /** No browser on the device can open the network's sign-in page. */
    BROWSER_NOT_FOUND(2, "Browser not found. Install or enable a browser that supports Custom Tabs."),
    /** The user closed the sign-in page or dialog. */
    USER_CANCELED(3, "User canceled."),
    /** The network could not be reached (no connection or a timeout). */
    NO_CONNECTION(4, "No internet connection."),
    /** The call needs a signed-in user. */
    NOT_LOGGED_IN(5, "User is not logged in."),
    /** The network does not offer this call. */
    NOT_AVAILABLE(6, "Not available.");

    /**
     * Each constant has its own number. Changing one changes the code that callers compare
     * against.
     */
    public final int code;
    public final String description;

    /**
     * The values are set once per constant and are final, so the code and text of a constant never
     * change at run time.
     */
    MRGSAuthenticationError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
