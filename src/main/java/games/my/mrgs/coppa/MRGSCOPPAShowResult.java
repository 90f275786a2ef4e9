/*
 * Wraps one Reason value so the flow can report why it ended or was skipped. An instance holds
 * nothing else and never changes after construction.
 */
package games.my.mrgs.coppa;

import androidx.annotation.NonNull;

/**
 * How the COPPA flow ended, or why it was not shown.
 */
public final class MRGSCOPPAShowResult {

    private final Reason reason;

    public MRGSCOPPAShowResult(@NonNull Reason reason) {
        this.reason = reason;
    }

    @NonNull
    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Example: new MRGSCOPPAShowResult(Reason.USER_OVERAGED) prints as
        // MRGSCOPPAShowResult{reason=USER_OVERAGED}.
        return "MRGSCOPPAShowResult{reason=" + reason + '}';
    }

    public enum Reason {
        /**
         * No particular reason, e.g. the flow ended with an error.
         */
        UNKNOWN,
        /**
         * The user is (or once was found) old enough; COPPA does not apply.
         */
        USER_OVERAGED,
        /**
         * A parent already confirmed and the agreement has not changed since.
         */
        NO_AGREEMENT_UPDATES,
        /**
         * The agreement was accepted: before this run or by a parent's confirmation in it.
         */
        AGREEMENT_ACCEPTED,
        /**
         * The project is not under COPPA.
         */
        OUTSIDE_SCOPE_COPPA
    }
}
