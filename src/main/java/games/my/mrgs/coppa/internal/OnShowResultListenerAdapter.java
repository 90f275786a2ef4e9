/*
 * Bridges the two-method listener form to one callback, so a per-call callback can sit in the same
 * listener list as the global listeners.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

/**
 * Lets a per-call OnShowResultCallback receive what the global listener would: a finished flow
 * comes with no error, a failed one with the error and the reason UNKNOWN.
 */
final class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {

    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(@NonNull MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFinished(@NonNull MRGSCOPPAShowResult result) {
        // A null error tells the callback that the flow ended normally.
        callback.onShowResult(result, null);
    }

    @Override
    public void onShowFailed(@NonNull MRGSError error) {
        // A failure carries no reason of its own, so a result with UNKNOWN is built to fill the
        // callback's result argument.
        callback.onShowResult(new MRGSCOPPAShowResult(MRGSCOPPAShowResult.Reason.UNKNOWN), error);
    }
}
