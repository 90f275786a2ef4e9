/*
 * Builds the COPPA flow's errors only through static factories, each pairing a fixed code with a
 * fixed message.
 */
package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Errors of the COPPA flow. They share the MRGS domain; code 4 is taken by the failed e-mail
 * requests (see CoppaIml), so the flow's own codes are 0 to 3.
 */
public final class MRGSCOPPAException extends MRGSError {

    /**
     * Each of these four codes has exactly one factory below.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int ACTIVITY_NOT_FOUND = 1;
    private static final int APP_ID_NOT_SET = 2;
    private static final int USER_CLOSED = 3;

    /**
     * Private, so the factories below are the only way to build one.
     */
    private MRGSCOPPAException(int errorCode, String errorText) {
        super(errorCode, errorText);
    }

    /**
     * The flow was asked for without an activity to show it in.
     */
    @NonNull
    public static MRGSCOPPAException activityNotFound() {
        // Every factory call returns a new instance; nothing is cached.
        return new MRGSCOPPAException(ACTIVITY_NOT_FOUND, "Activity cannot be null");
    }

    /**
     * setUp was not called with a non-empty app id and secret.
     */
    @NonNull
    public static MRGSCOPPAException appIdNotSet() {
        return new MRGSCOPPAException(APP_ID_NOT_SET, "App id and secret are not set, call MRGSCOPPA#setUp first");
    }

    /**
     * The user left the flow (back on its first page).
     */
    @NonNull
    public static MRGSCOPPAException userClosed() {
        return new MRGSCOPPAException(USER_CLOSED, "The user closed the COPPA flow");
    }

    /**
     * A page could not be built or loaded.
     */
    @NonNull
    public static MRGSCOPPAException unknownError() {
        // Code 0, the catch-all for failures with no more specific code.
        return new MRGSCOPPAException(UNKNOWN_ERROR, "Unknown error of the COPPA flow");
    }
}
