/*
 * Builds the picture URL once at construction. execute later fetches it on a background thread
 * with a plain HttpURLConnection and decodes the body into a Bitmap. Errors are mapped to distinct
 * errors: no network, a non-200 status, an undecodable body, a timeout, or any other failure. The
 * connection is disconnected in finally on every path.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Loads a user's profile picture from the Graph picture endpoint ({id}/picture, optionally with
 * width and height), which answers the image itself or redirects to it. The picture is binary, so
 * it is read with a plain connection instead of the text REST client.
 */
public final class AvatarRequest {

    /**
     * System property that replaces the Graph host (scheme, host and port, e.g.
     * "http://127.0.0.1:8080"), for both the standard and the gaming host.
     */
    public static final String GRAPH_HOST_PROPERTY = "facebook.graph.host";

    /**
     * Five seconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 5 * 1000;

    @NonNull
    private final String url;

    public AvatarRequest(@NonNull String userId, boolean isGameDomain) {
        this(userId, 0, 0, isGameDomain);
    }

    public AvatarRequest(@NonNull String userId, int width, int height, boolean isGameDomain) {
        this.url = FacebookUtils.getAvatarUrl(userId, width, height, isGameDomain);
    }

    /**
     * Runs on a background thread and calls back there.
     */
    public void execute(@NonNull final MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            // Zero or below counts as no network, so the error is reported without opening a
            // connection.
            if (MRGSDevice.getInstance().getReachability() <= 0) {
                callback.onError(AuthErrors.noInternetConnection());
                return;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Redirects are followed, so a redirect to the image host can end in the image's
                // own 200.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", MRGSDefine.kUserAgent);
                final int code = connection.getResponseCode();
                // Any other status becomes an error whose code is the HTTP status. For example,
                // 404 gives MRGSError(404, "HTTP Response error.").
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onError(new MRGSError(code, "HTTP Response error."));
                    return;
                }
                final byte[] bytes;
                try (InputStream in = connection.getInputStream()) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole body is read into memory, because decodeByteArray needs all the
                    // bytes at once.
                    MRGSStreamUtils.copy(in, out);
                    bytes = out.toByteArray();
                }
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for bytes that are not an image, including an empty
                // body.
                if (bitmap == null) {
                    callback.onError(AuthErrors.apiError("Can not decode avatar image"));
                } else {
                    callback.onSuccess(bitmap);
                }
            } catch (SocketTimeoutException e) {
                // This catch comes before the Throwable one, so connect and read timeouts become
                // the timeout error instead of an API error.
                callback.onError(AuthErrors.timeoutError());
            } catch (Throwable e) {
                MRGSLog.d("MRGSFacebook avatar request failed: " + e);
                final String message = e.getMessage();
                // A fixed text is used when the exception carries no message.
                callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Unknown error." : message));
            } finally {
                // connection stays null only if opening the URL failed, so disconnect runs only on
                // a connection that exists.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
}
