/*
 * Moves the end of a COPPA flow from whatever finishes it to the registered listeners. The static
 * senders pack a reason name or an MRGSError into a Bundle with a result code. onReceiveResult
 * then unpacks it on the main looper and hands it to every listener in list order. The listener
 * list is copied at construction, so later changes to the caller's list do not reach it. The
 * delivered flag lets only the first result through.
 */
package games.my.mrgs.coppa.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Carries the end of one COPPA flow to its listeners on the main thread. Being a ResultReceiver it
 * travels in the dialog's arguments; only the first result or error is delivered, later ones are
 * dropped.
 */
public final class ResultHandler extends ResultReceiver {

    /**
     * These codes travel with send; any code other than RESULT_FAILED is read as a finished flow.
     */
    private static final int RESULT_FINISHED = 0;
    private static final int RESULT_FAILED = 1;
    private static final String KEY_REASON = "reason";
    private static final String KEY_ERROR = "error";

    private final List<MRGSCOPPA.OnShowResultListener> listeners;
    private final AtomicBoolean delivered = new AtomicBoolean();

    public ResultHandler(@NonNull List<MRGSCOPPA.OnShowResultListener> listeners) {
        // With a main-looper Handler, onReceiveResult, and so every listener call, runs on the UI
        // thread.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = new ArrayList<>(listeners);
    }

    /**
     * The flow finished (or was not needed) for reason.
     */
    public static void sendResult(@Nullable ResultReceiver receiver, @NonNull MRGSCOPPAShowResult.Reason reason) {
        // A null receiver, as when the dialog lost its arguments, makes this a no-op.
        if (receiver == null) {
            return;
        }
        final Bundle data = new Bundle();
        // The enum travels by name so that readReason can map it back with valueOf.
        data.putString(KEY_REASON, reason.name());
        receiver.send(RESULT_FINISHED, data);
    }

    /**
     * The flow failed with error.
     */
    public static void sendError(@Nullable ResultReceiver receiver, @NonNull MRGSError error) {
        if (receiver == null) {
            return;
        }
        final Bundle data = new Bundle();
        data.putParcelable(KEY_ERROR, error);
        receiver.send(RESULT_FAILED, data);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // compareAndSet lets only one call through even if two results race. For example, an error
        // sent after a finish is logged and dropped.
        if (!delivered.compareAndSet(false, true)) {
            MRGSLog.d("MRGSCOPPA: result " + resultCode + " dropped, the flow has already ended");
            return;
        }
        if (resultCode == RESULT_FAILED) {
            MRGSError error = resultData == null ? null : resultData.getParcelable(KEY_ERROR);
            // A failure code without a readable error still reaches the listeners, as the unknown
            // error.
            if (error == null) {
                error = MRGSCOPPAException.unknownError();
            }
            MRGSLog.d("MRGSCOPPA: flow failed: " + error);
            for (MRGSCOPPA.OnShowResultListener listener : listeners) {
                listener.onShowFailed(error);
            }
        } else {
            final MRGSCOPPAShowResult result = new MRGSCOPPAShowResult(readReason(resultData));
            MRGSLog.d("MRGSCOPPA: flow finished: " + result);
            for (MRGSCOPPA.OnShowResultListener listener : listeners) {
                listener.onShowFinished(result);
            }
        }
    }

    /**
     * A missing bundle, a missing key or a name outside the enum all give UNKNOWN; only the last
     * case is logged.
     */
    private static MRGSCOPPAShowResult.Reason readReason(@Nullable Bundle data) {
        final String name = data == null ? null : data.getString(KEY_REASON);
        if (name != null) {
            try {
                return MRGSCOPPAShowResult.Reason.valueOf(name);
            } catch (IllegalArgumentException e) {
                MRGSLog.error("MRGSCOPPA: unknown reason " + name);
            }
        }
        return MRGSCOPPAShowResult.Reason.UNKNOWN;
    }
}
