/*
 * Immutable request description built through Builder and read only by this package's RestClient.
 * Whether a body is present decides the method: no body means GET and a body means POST, both when
 * sending and in toString.
 */
package games.my.mrgs.internal.api;

import java.nio.charset.StandardCharsets;

/**
 * An HTTP request: a GET without a body, a POST with one.
 */
public final class HttpRequest {

    private final String url;
    private final Body body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.body = builder.body;
    }

    String url() {
        return url;
    }

    Body body() {
        return body;
    }

    @Override
    public String toString() {
        // Prints only the method and URL, never the body, so logging a request does not dump its
        // payload.
        return (body == null ? "GET " : "POST ") + url;
    }

    /**
     * A request body, its text sent as UTF-8.
     */
    public static final class Body {
        private final MediaType contentType;
        private final byte[] content;

        private Body(MediaType contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }

        /**
         * The string is encoded to bytes once here. RestClient later sends those exact bytes and
         * uses their count as the length.
         */
        public static Body create(MediaType contentType, String content) {
            return new Body(contentType, content.getBytes(StandardCharsets.UTF_8));
        }

        MediaType contentType() {
            return contentType;
        }

        byte[] content() {
            return content;
        }
    }

    /**
     * Mutable and not thread-safe. Each build copies the current url and body into a new request,
     * so one builder can produce several requests.
     */
    public static final class Builder {
        private String url;
        private Body body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Passing null clears an earlier body and turns the request back into a GET.
         */
        public Builder post(Body body) {
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            // The URL is the only required part. A missing body is allowed and means GET.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
