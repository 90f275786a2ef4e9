/*
 * Uploads the completed log files that MRGSLogger offers, one at a time. sendIfReady reads the
 * file returned by getFirstCompletedLog, wraps it in a request and queues it on
 * MRGSTransferManager, then blocks further sends. onRequestSuccess deletes the file named in the
 * request's sending params and lifts the block, while onRequestFailed only lifts it.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.io.IOException;

public final class MRGSLogSender {

    public MRGSLogSender(MRGSLogger aLogger) {
        logger = aLogger;
    }

    public synchronized void sendIfReady() {
        // While an upload is outstanding, this returns at once, so no second file is queued.
        if(isWaitingResult) {
            return;
        }

        File logFile = logger.getFirstCompletedLog();

        if (logFile == null) {
            return;
        }

        try {
            String logData = MRGSFileManager.fileToString(logFile);
            MRGSMap request = MRGSLogRequest.createRequest(logFile.getName(), logData);
            MRGSTransferManager.addToSendingBuffer(request);
            // This is set only after queuing succeeds. An IOException while reading leaves it
            // false, so the next call retries the same file.
            isWaitingResult = true;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onRequestSuccess(String response, MRGSMap sendingParams){

        MRGSMap map = MRGSJson.mapWithString(response);
        Object action = null;

        if (map != null) {
            action = map.valueForKey(MRGSDefine.J_ACTION);
        }

        if ((map == null) || (action == null) || (!MRGSLogRequest.ACTION.equals(action.toString()))) {

            // Not a log upload response, the log file is kept
            return;
        }

        // This reads back the log name that createRequest stored, nested under J_SENDING_PARAMS.
        Object logName = sendingParams.getFromPath(MRGSDefine.J_SENDING_PARAMS, MRGSLogRequest.J_LOG_NAME);

        if ( (logName instanceof String) &&
                (logger.deleteLogFile(((String)logName))) ) {

            // The flag is cleared only when deletion succeeds; otherwise sendIfReady keeps
            // returning early until onRequestFailed runs.
            isWaitingResult = false;
        }
    }


    /**
     * The upload failed: the log file stays in place and the next sendIfReady hands it on again.
     */
    public synchronized void onRequestFailed() {
        isWaitingResult = false;
    }

    /**
     * This flag is shared by all three entry points and gates sendIfReady.
     */
    private boolean isWaitingResult = false;
    private final MRGSLogger logger;

    // Request

    static class MRGSLogRequest extends MRGSRequest {

        public static final String J_LOG_NAME = "log_name";
        public static final String ACTION = "LogToServer";

        public static MRGSMap createRequest(String aFile, String aLog) {

            MRGSLogRequest request = new MRGSLogRequest();
            request.mPost.put("log", aLog);
            // The file name goes into the sending params rather than the POST map, so the reply
            // handler can find out which file to delete.
            request.mSendingParams.put("NOT_STORE", true);
            request.mSendingParams.put(J_LOG_NAME, aFile);

            return request.build();
        }

        private MRGSLogRequest() {
            super();
            mGet.put(MRGSDefine.J_ACTION, ACTION);
        }

    }

}
