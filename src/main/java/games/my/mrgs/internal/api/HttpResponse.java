/*
 * Immutable snapshot of one HTTP reply that RestClient builds after it has read the whole body.
 * Callers branch on isSuccessful and log through toString.
 */
package games.my.mrgs.internal.api;

/**
 * The status line and the body text of an HTTP reply.
 */
public final class HttpResponse {

    private final int code;
    private final String message;
    private final String body;

    HttpResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /**
     * True for the codes 200 to 299.
     */
    public boolean isSuccessful() {
        // Redirect and error codes both count as failure. For example, 304 and 404 both return
        // false.
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    @Override
    public String toString() {
        // Leaves out the body so that log lines stay short. Callers that need the body append it
        // separately.
        return code + " " + message;
    }
}
