/*
 * Contract for a background request's outcome: at most one of its two methods runs for each
 * enqueue.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * Receives the outcome of Call.enqueue on the client's background thread: onResponse for any
 * reply the server sent, whatever its code, onFailure when no reply came.
 */
public interface Callback {

    void onFailure(Call call, IOException e);

    void onResponse(Call call, HttpResponse response);
}
