/*
 * Builds MRGSError values for authentication failures, each on a fresh object. Each pairs a code
 * from MRGSAuthenticationError with either the enum's own description or a fixed or
 * caller-supplied text.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

public class AuthErrors {

    public static MRGSError apiError(String description) {
        // A null description becomes the empty string, so the error always carries a message.
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, description == null ? "" : description);
    }

    public static MRGSError browserNotFound() {
        return new MRGSError(MRGSAuthenticationError.BROWSER_NOT_FOUND.code, MRGSAuthenticationError.BROWSER_NOT_FOUND.description);
    }

    public static MRGSError canceled() {
        return new MRGSError(MRGSAuthenticationError.USER_CANCELED.code, MRGSAuthenticationError.USER_CANCELED.description);
    }

    public static MRGSError noInternetConnection() {
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, MRGSAuthenticationError.NO_CONNECTION.description);
    }

    public static MRGSError notLoggedIn() {
        return new MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code, MRGSAuthenticationError.NOT_LOGGED_IN.description);
    }

    public static MRGSError notSupported(String cause) {
        return new MRGSError(MRGSAuthenticationError.NOT_AVAILABLE.code, cause);
    }

    public static MRGSError timeoutError() {
        // Timeouts reuse the NO_CONNECTION code, so a caller that checks only the code cannot tell
        // a timeout from a lost connection.
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, "Timeout error.");
    }

    public static MRGSError activityNotAttached() {
        // Shares the generic API_ERROR code and is distinguished only by its message.
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, "Activity is not attached.");
    }
}
