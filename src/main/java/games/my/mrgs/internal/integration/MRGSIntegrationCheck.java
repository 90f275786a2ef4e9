/*
 * Runs the SDK integration check from start to finish. Modules get their DiagnosticInfo through
 * getDiagnosticInfo and record start-up problems with addProblems. check registers this object
 * once as the delegate for the check action, lets the interceptors fill the request and queues it.
 * The reply reaches uploadFinished or uploadFailed, and both call finish. finish writes one debug
 * report from all diagnostics and problems, picks a status and passes it to every callback that
 * joined while the check ran. The diagnostics map, the problems map and the callbacks list each
 * have their own lock.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The integration check: keeps each module's DiagnosticInfo and the problems found at start,
 * asks the server to check the modules' settings, and logs the report.
 */
public final class MRGSIntegrationCheck implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Shared with CheckIntegrationRequest, which sends it as the GET action. The delegate is
     * registered under the same string, so the reply comes back here.
     */
    static final String ACTION = "checkIntegration";

    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    /**
     * Keyed by class so each subclass has a single instance. The linked map keeps creation order,
     * which becomes the order of sections in the report.
     */
    private final Map<Class<? extends DiagnosticInfo>, DiagnosticInfo> diagnostics = new LinkedHashMap<>();
    private final Map<String, List<String>> problems = new LinkedHashMap<>();
    /**
     * The callbacks of the running check. A non-empty list means a request is in flight; finish
     * empties it.
     */
    private final List<Consumer<MRGSIntegrationCheckResult>> callbacks = new ArrayList<>();
    /**
     * Volatile because uploadFinished reads it outside any lock after check has replaced it.
     */
    private volatile List<OnIntegrationInterceptor> interceptors = new ArrayList<>();
    private boolean registered;

    private MRGSIntegrationCheck() {
    }

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    /**
     * The one instance of type, made on first request.
     */
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(Class<T> type) {
        // The lookup and the creation both happen under the map's lock, so two threads asking for
        // the same type share one instance.
        synchronized (instance.diagnostics) {
            DiagnosticInfo info = instance.diagnostics.get(type);
            if (info == null) {
                try {
                    // setAccessible reaches private constructors such as CoreDiagnostic's. A
                    // missing no-argument constructor, an abstract class or a throwing constructor
                    // all end in IllegalArgumentException.
                    final Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    info = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create " + type.getName(), e);
                }
                instance.diagnostics.put(type, info);
            }
            return type.cast(info);
        }
    }

    public void addProblems(String tag, String problem) {
        synchronized (problems) {
            List<String> list = problems.get(tag);
            if (list == null) {
                list = new ArrayList<>();
                problems.put(tag, list);
            }
            list.add(problem);
        }
    }

    /**
     * Sends the check, with the parameters the interceptors add. Callbacks that come while a check
     * is running get the result of that check.
     */
    public void check(MRGServiceImpl service, List<OnIntegrationInterceptor> interceptors, Consumer<MRGSIntegrationCheckResult> callback) {
        final CheckIntegrationRequest request;
        synchronized (callbacks) {
            if (!registered) {
                service.registerTransferManagerDelegate(ACTION, this);
                registered = true;
            }
            // This is checked before the add. If earlier callbacks are still waiting, this one
            // joins them and no second request is sent.
            final boolean running = !callbacks.isEmpty();
            callbacks.add(callback);
            if (running) {
                return;
            }
            this.interceptors = new ArrayList<>(interceptors);
            request = new CheckIntegrationRequest();
        }
        for (OnIntegrationInterceptor interceptor : this.interceptors) {
            interceptor.onInterceptRequest(request);
        }
        MRGSTransferManager.addToSendingBuffer(request.build());
    }

    @Override
    public void uploadFinished(String response, MRGSMap data) {
        // When mapWithString gives null, interceptors see an empty response and the error text
        // carries the raw reply.
        final MRGSMap answer = MRGSJson.mapWithString(response);
        final Object body = answer == null ? null : answer.get("response");
        final CheckIntegrationResult result = new CheckIntegrationResult(body instanceof MRGSMap ? (MRGSMap) body : new MRGSMap());
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onIntegrationResult(result);
        }
        // With no "errorText" field the server check counts as passed. Any non-null value there,
        // turned into a string, marks it as failed.
        final Object errorText = answer == null ? "invalid reply: " + response : answer.get("errorText");
        finish(errorText == null ? null : errorText.toString());
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap originalParams) {
        finish(error == null ? "request failed" : error);
    }

    /**
     * Logs the report and gives the result to every waiting callback on the main thread.
     */
    private void finish(String error) {
        final StringBuilder report = new StringBuilder("MRGS integration check:\n");
        final StringBuilder recommendations = new StringBuilder();
        synchronized (diagnostics) {
            for (DiagnosticInfo info : diagnostics.values()) {
                report.append(info.getIntegrationResult()).append('\n');
                if (info.hasSettings()) {
                    report.append(info.getSettingsInfo()).append('\n');
                }
                recommendations.append(info.getRecommendations());
            }
        }
        boolean hasProblems;
        synchronized (problems) {
            hasProblems = !problems.isEmpty();
            for (Map.Entry<String, List<String>> entry : problems.entrySet()) {
                for (String problem : entry.getValue()) {
                    report.append("Problem: ").append(entry.getKey()).append(' ').append(problem).append('\n');
                }
            }
        }
        if (recommendations.length() > 0) {
            report.append("Recommendations:\n").append(recommendations);
        }
        if (error != null) {
            report.append("Server check failed: ").append(error).append('\n');
        }
        MRGSLog.d(report.toString());

        // Example: no error, one recorded problem and no recommendations gives WARNING. Any error
        // gives FAILED, whatever else was found. With nothing at all, the result is SUCCESS.
        final MRGSIntegrationCheckResult.Status status;
        if (error != null) {
            status = MRGSIntegrationCheckResult.Status.FAILED;
        } else if (hasProblems || recommendations.length() > 0) {
            status = MRGSIntegrationCheckResult.Status.WARNING;
        } else {
            status = MRGSIntegrationCheckResult.Status.SUCCESS;
        }
        final MRGSIntegrationCheckResult result = new MRGSIntegrationCheckResult(status);
        final List<Consumer<MRGSIntegrationCheckResult>> waiting;
        synchronized (callbacks) {
            // Taking and clearing the list under the lock ends the running check, so the next
            // check call finds it empty and sends a new request.
            waiting = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Consumer<MRGSIntegrationCheckResult> callback : waiting) {
            if (callback != null) {
                // A null callback still sat in the list and so counted as a running check, but it
                // receives nothing.
                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result));
            }
        }
    }
}
