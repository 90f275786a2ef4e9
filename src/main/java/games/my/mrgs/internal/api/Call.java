/*
 * Binds one HttpRequest to the RestClient that will send it. execute sends it on the calling
 * thread, and enqueue hands the same work to the client's pool.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * One request ready to run on its client, either on the caller's thread or in the background.
 */
public final class Call {

    private final RestClient client;
    private final HttpRequest request;

    Call(RestClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Blocks the caller until the reply is read. Network and I/O errors surface as IOException.
     */
    public HttpResponse execute() throws IOException {
        return client.execute(request);
    }

    /**
     * The callback runs on the pool thread, not on the caller's thread. An IOException goes to
     * onFailure and stops there, so onResponse is not called for that run. Enqueueing the same
     * Call twice sends the request twice.
     */
    public void enqueue(final Callback callback) {
        client.executor().execute(() -> {
            final HttpResponse response;
            try {
                response = execute();
            } catch (IOException e) {
                callback.onFailure(this, e);
                return;
            }
            callback.onResponse(this, response);
        });
    }

    @Override
    public String toString() {
        return request.toString();
    }
}
