/*
 * Each Execute call opens one HttpURLConnection, applies the two timeouts and the SDK user agent,
 * and stores the status and body in fields for the getters. The timeouts must be set before
 * Execute to take effect.
 */
package games.my.mrgs.internal;

import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * One blocking request to a full URL, query included; a POST sends an empty body. After Execute
 * the status code and the body text can be read; a timeout leaves the code at 0.
 */
public final class MRGSRestClient {

    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    /**
     * Both timeouts are in milliseconds, 30 seconds by default.
     */
    private int connectionTimeout = 30 * 1000;
    private int socketTimeout = 30 * 1000;
    private int responseCode;
    private String response;
    private boolean timeout;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        socketTimeout = milliseconds;
    }

    public void Execute(RequestMethod method) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestProperty("User-Agent", MRGSDefine.kUserAgent);
            connection.setRequestMethod(method.name());
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                // A zero fixed length, with the output stream closed at once, sends the POST with
                // an empty body instead of waiting for one to be written.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            responseCode = connection.getResponseCode();
            // From status 400 up the body is in the error stream, which may be null; in that case
            // the response is an empty string rather than null.
            final InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? "" : MRGSStreamUtils.streamToString(in);
        } catch (SocketTimeoutException e) {
            timeout = true;
        } finally {
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
