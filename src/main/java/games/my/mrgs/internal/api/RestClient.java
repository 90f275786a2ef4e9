/*
 * Sends requests synchronously through HttpURLConnection and owns the pool that Call.enqueue runs
 * on. A Call wraps a request, and either execute on the caller's thread or a pool task reaches
 * execute here. That method writes any body, reads the whole reply into an HttpResponse, and
 * closes the connection.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests over HttpURLConnection. Background calls share a small thread pool.
 */
public final class RestClient {

    /**
     * Used for both connecting and reading, so one request can wait up to about 30 s for each
     * phase.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    /**
     * At most two requests run at the same time, and further ones wait in the pool's queue. Daemon
     * threads do not keep the process alive at exit.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        final Thread thread = new Thread(runnable, "MRGSRestClient");
        thread.setDaemon(true);
        return thread;
    });

    public Call newCall(HttpRequest request) {
        return new Call(this, request);
    }

    ExecutorService executor() {
        return executor;
    }

    /**
     * Package-private so that only Call can reach it. A malformed URL, a connection error or a
     * timeout surfaces as IOException to the caller.
     */
    HttpResponse execute(HttpRequest request) throws IOException {
        MRGSLog.vp("RestClient: " + request);
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", MRGSDefine.kUserAgent);
            final HttpRequest.Body body = request.body();
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.contentType().toString());
                // The body length is known in advance, so it is streamed with a fixed
                // Content-Length instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(body.content().length);
                // try-with-resources closes the output stream before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.content());
                }
            }
            final int code = connection.getResponseCode();
            // Codes 400 and above carry their body on the error stream, and reading the input
            // stream for them would throw. A null stream gives an empty body.
            final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final String text = in == null ? "" : MRGSStreamUtils.streamToString(in);
            return new HttpResponse(code, connection.getResponseMessage(), text);
        } finally {
            // Runs on success and on every failure path, so the connection is always released.
            connection.disconnect();
        }
    }
}
