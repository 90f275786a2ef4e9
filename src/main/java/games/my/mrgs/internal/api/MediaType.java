/*
 * Fixed set of Content-Type values that request bodies can carry. toString gives the exact header
 * text.
 */
package games.my.mrgs.internal.api;

/**
 * The content type of a request body, sent as its Content-Type header.
 */
public final class MediaType {

    /**
     * Both constants declare UTF-8, which matches the bytes that HttpRequest.Body.create produces.
     */
    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");
    public static final MediaType APPLICATION_FORM = new MediaType("application/x-www-form-urlencoded; charset=utf-8");

    private final String value;

    /**
     * Private, so only the constants above exist.
     */
    private MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
