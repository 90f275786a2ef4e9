/*
 * Builds a report for an exception the game caught itself and hands it to MRGSTransferManager's
 * sending buffer. The report carries the HandleException action in its GET part and the reason,
 * plus an optional description, in its POST part.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Reports exceptions that the game caught and handled itself to the MRGS server.
 */
public final class MRGSCrashReports {

    private static final String ACTION_HANDLE_EXCEPTION = "HandleException";

    private MRGSCrashReports() {
    }

    public static void sendHandleException(String owner) {
        sendHandleException(owner, null);
    }

    /**
     * @param owner     where the exception was caught, sent as the reason
     * @param exception the exception's text, sent as the description when not empty
     */
    public static void sendHandleException(String owner, String exception) {
        final MRGSMap post = new MRGSMap();
        // A null owner is sent as an empty reason, so the Reason key is always present.
        post.put("Reason", owner == null ? "" : owner);
        // A null or empty text leaves the Description key out altogether.
        if (exception != null && !exception.isEmpty()) {
            post.put("Description", exception);
        }
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap(MRGSDefine.J_ACTION, ACTION_HANDLE_EXCEPTION));
        request.put(MRGSDefine.J_POST, post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
