/*
 * addToSendingBuffer only queues a task, so callers never wait for the network. The single sender
 * thread then builds the HTTP request with its hash, runs it and calls the delegates listed for
 * the request's action. Delegates are keyed by the action string in the "GET" map. A request with
 * no action, or with an action that has no delegates, is still sent, but its outcome is only
 * logged.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the SDK's action requests to pub/api.php one after another on a background thread. The
 * "GET" map becomes the query (with appId, t and hash added), the "POST" map the JSON body, and
 * "SENDING_PARAMS" stays on the client. The reply, or the failure, goes to the delegates
 * registered for the request's action, on that thread.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {

        /**
         * @param response the reply's body
         * @param request  the map given to addToSendingBuffer
         */
        void uploadFinished(String response, MRGSMap request);

        /**
         * @param transaction a map holding the request under "params"
         * @param error       what went wrong
         * @param request     the map given to addToSendingBuffer
         */
        void uploadFailed(MRGSMap transaction, String error, MRGSMap request);
    }

    /**
     * Maps each action to its delegates. The lists are CopyOnWriteArrayList, so registering while
     * the sender thread iterates doesn't throw.
     */
    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new ConcurrentHashMap<>();
    /**
     * One daemon thread means requests go out in the order they were added, one at a time, and
     * pending ones don't keep the process running.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });

    private MRGSTransferManager() {
    }

    /**
     * Adds a delegate for the replies to one action; an action may have several.
     */
    public static void registerDelegate(String action, MRGSTransferManagerDelegate delegate) {
        // computeIfAbsent makes list creation atomic. The same delegate added twice is called
        // twice.
        delegates.computeIfAbsent(action, key -> new CopyOnWriteArrayList<>()).add(delegate);
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(final MRGSMap request) {
        sender.execute(() -> send(request));
    }

    private static void send(MRGSMap request) {
        final Object action = request.getFromPath("GET", MRGSDefine.J_ACTION);
        // Delegates run on this sender thread, so a slow one delays every request queued after it.
        final List<MRGSTransferManagerDelegate> targets = action == null ? null : delegates.get(action.toString());
        String error;
        try {
            final HttpResponse response = TransferManager.getClient().newCall(toHttpRequest(request)).execute();
            if (response.isSuccessful()) {
                MRGSLog.vp("MRGSTransferManager " + action + " answered: " + response.body());
                if (targets != null) {
                    for (MRGSTransferManagerDelegate delegate : targets) {
                        delegate.uploadFinished(response.body(), request);
                    }
                }
                return;
            }
            // A non-2xx reply becomes an error such as "HTTP 500 Internal Server Error" and takes
            // the same failure path as an IOException.
            error = "HTTP " + response.code() + " " + response.message();
        } catch (IOException e) {
            error = e.toString();
        }
        MRGSLog.error("MRGSTransferManager " + action + " failed: " + error);
        if (targets != null) {
            // Failure callbacks get the request wrapped under "params" as well as the request
            // itself.
            final MRGSMap transaction = new MRGSMap("params", request);
            for (MRGSTransferManagerDelegate delegate : targets) {
                delegate.uploadFailed(transaction, error, request);
            }
        }
    }

    private static HttpRequest toHttpRequest(MRGSMap request) throws UnsupportedEncodingException {
        // Requires the service instance to be MRGServiceImpl, which supplies the API host.
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        final MRGSApplication application = MRGSApplication.getInstance();
        final StringBuilder query = new StringBuilder();
        final Object get = request.get("GET");
        if (get instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) get).entrySet()) {
                appendParam(query, entry.getKey(), entry.getValue());
            }
        }
        // appId and t follow the GET entries, and hash comes last, computed over everything before
        // it. For example, GET {action=check} with appId 123 and t 1000 hashes
        // "action=check&appId=123&t=1000&" followed by the constant, "&" and the app secret.
        appendParam(query, "appId", application.getAppId());
        appendParam(query, "t", MRGS.timeUnix());
        final String hash = MRGS.md5(query + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT)
                + "&" + application.getAppSecret());
        appendParam(query, "hash", hash);
        final Object post = request.get(MRGSDefine.J_POST);
        // The request is always a POST; a missing or non-map "POST" entry sends "{}".
        final String body = post instanceof Map ? MRGSJson.stringWithMap((Map<?, ?>) post) : "{}";
        return new HttpRequest.Builder()
                .url(host.getAPI() + "?" + query)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                .build();
    }

    /**
     * Adds "&" before every pair but the first and URL-encodes both sides as UTF-8 after
     * String.valueOf. So a null value becomes "null", and "a b" becomes "a+b".
     */
    private static void appendParam(StringBuilder query, Object key, Object value) throws UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }
}
