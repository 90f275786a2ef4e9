/*
 * Builds and runs Facebook Graph API calls over HTTP. A request is built from a token and path
 * segments, with the access token as the first query parameter. createGraphPath joins the host,
 * API version and segments into a URL, and executeRequest performs the call and screens out
 * offline, HTTP, empty-body and error-JSON cases. The two public execute overloads run that work
 * on a background thread and decode the body as a JSON object or a JSON list before calling the
 * callback on that same thread. Subclasses add a path and convert the decoded map for their own
 * callers.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class GraphRequest {

    public interface RequestMapCallback {
        void onSuccess(MRGSMap data);
        void onError(MRGSError error);
    }

    public interface RequestListCallback {
        void onSuccess(MRGSList data);
        void onError(MRGSError error);
    }

    public static final String GRAPH_API_VERSION = "v11.0";
    public static final String DEFAULT_URL = "https://graph.facebook.com";
    public static final String GAME_URL = "https://graph.fb.gg";
    public static final int ERROR_API = 4;

    /**
     * Shared with subclasses, which read its game-login flag when parsing results.
     */
    protected final Token token;
    /**
     * Both lists hold already URL-encoded text in insertion order and are read only when the URL
     * is built at execution time, so anything a subclass adds before execute is included.
     */
    private final LinkedList<String> pathComponents = new LinkedList<>();
    private final LinkedList<MRGSPair<String, String>> params = new LinkedList<>();

    public GraphRequest(Token token, String path) {
        this.token = token;
        // Added before the path so access_token is always the first query parameter; URLEncoder
        // needs a non-null token string here.
        addParam("access_token", token.getAccessToken());
        addPath(path);
    }

    protected void addPath(String pathComponent) {
        try {
            // The component is URL-encoded, but a "/" in a path such as "me/friends" is kept as a
            // separator rather than left encoded as %2F.
            this.pathComponents.add(URLEncoder.encode(pathComponent, "UTF-8").replace("%2F", "/"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the segment would be logged and left out of the URL.
            MRGSLog.error(e);
        }
    }

    protected void addParam(String key, String value) {
        try {
            // Key and value are both form-encoded with UTF-8, so spaces become "+" and an "&" or
            // "=" inside a value cannot split the query string.
            this.params.add(new MRGSPair<>(URLEncoder.encode(key, "UTF-8"),
                    URLEncoder.encode(value, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            MRGSLog.error(e);
        }
    }

    private String createGraphPath() {
        final ArrayList<String> path = new ArrayList<>(1 + pathComponents.size());

        // Game logins go to the gaming host; all other tokens use the standard Graph host. The
        // setting facebook.graph.host points both elsewhere.
        final String hostUrl = System.getProperty(AvatarRequest.GRAPH_HOST_PROPERTY, token.isGameLogin() ? GAME_URL : DEFAULT_URL);
        path.add(hostUrl);

        path.add(GRAPH_API_VERSION);
        path.addAll(this.pathComponents);

        return MRGSStringUtils.join(path, "/") + this.joinParams();
    }

    /**
     * Returns "" when there are no parameters; otherwise it returns "?" and the key=value pairs
     * joined by "&" with no trailing separator, e.g. "?access_token=abc&fields=id". The pairs are
     * already encoded and are inserted as they are.
     */
    private String joinParams() {
        if (this.params.isEmpty()) {
            return "";
        }

        final StringBuilder result = new StringBuilder("?");
        Iterator<MRGSPair<String, String>> iterator = params.iterator();
        while (iterator.hasNext()) {
            MRGSPair<String, String> keyValuePair = iterator.next();
            final String keyValueString = String.format(Locale.US, "%s=%s",
                    keyValuePair.first, keyValuePair.second);
            result.append(keyValueString);
            if (iterator.hasNext()) {
                result.append("&");
            }
        }
        return result.toString();
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient restClient = new MRGSRestClient(createGraphPath());
        // Both the connect and the read timeout are five seconds, given in milliseconds.
        restClient.setConnectionTimeout(5 * 1000);
        restClient.setSocketTimeout(5 * 1000);
        return restClient;
    }

    /**
     * The callback runs on the background thread, not the UI thread. Transport and API errors are
     * passed through unchanged, while a 200 body that is not a JSON object becomes error -1.
     */
    public void execute(final RequestMapCallback callback, final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> result = executeRequest(method);
            if (result.second != null) {
                callback.onError(result.second);
            } else {
                Optional<MRGSMap> response = parseObjectResponse(result.first);
                if (response.isPresent()) {
                    callback.onSuccess(response.get());
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    /**
     * Same flow as the map overload, except that the body must decode as a JSON array.
     */
    public void execute(final RequestListCallback callback, final MRGSRestClient.RequestMethod method) {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSPair<String, MRGSError> result = executeRequest(method);
            if (result.second != null) {
                callback.onError(result.second);
            } else {
                Optional<MRGSList> response = parseListResponse(result.first);
                if (response.isPresent()) {
                    callback.onSuccess(response.get());
                } else {
                    callback.onError(new MRGSError(-1, "Can not decode response"));
                }
            }
        });
    }

    /**
     * Returns a pair whose first element is the raw body on success and whose second is the error
     * otherwise; only one of them is set, and callers test the second.
     */
    private MRGSPair<String, MRGSError> executeRequest(MRGSRestClient.RequestMethod method) {
        // A reachability of zero or below counts as offline, and then no request is sent.
        final boolean isOnline = MRGSDevice.getInstance().getReachability() > 0;
        if (!isOnline) {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
        try {
            final MRGSRestClient client = createRequest();
            // Runs synchronously on the calling thread, which is why it is only reached from
            // inside the background task.
            client.Execute(method);
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final String response = client.getResponse();
                if (MRGSStringUtils.isEmpty(response)) {
                    return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
                }
                // A 200 body can still hold an "error" key; such a body is reported as an error
                // instead of reaching the parsers.
                Optional<MRGSError> responseError = tryParseAsError(response);
                if (responseError.isPresent()) {
                    return new MRGSPair<>(null, responseError.get());
                }
                return new MRGSPair<>(response, null);
            } else {
                // A non-200 result caused by a timeout is reported as a timeout; any other status
                // becomes an error carrying that HTTP code.
                if (client.isTimeout()) {
                    return new MRGSPair<>(null, AuthErrors.timeoutError());
                } else {
                    return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), "HTTP Response error."));
                }
            }
        } catch (Throwable e) {
            // Any throwable, runtime exceptions included, becomes an API error, so the background
            // task still ends in a callback; an empty message falls back to a fixed text.
            String message = e.getMessage();
            if (MRGSStringUtils.isEmpty(message)) {
                message = "Unknown error.";
            }
            return new MRGSPair<>(null, AuthErrors.apiError(message));
        }
    }

    private Optional<MRGSError> tryParseAsError(String response) {
        // A body that is not a JSON object gives null here and is treated as not being an error.
        MRGSMap json = MRGSJson.mapWithString(response);
        if (json != null && json.containsKey("error")) {
            return Optional.of(AuthErrors.apiError((String)json.get("error")));
        }
        return Optional.empty();
    }

    private Optional<MRGSMap> parseObjectResponse(String response) {
        // Empty when the text is not a JSON object, which execute turns into error -1.
        return Optional.ofNullable(MRGSJson.mapWithString(response));
    }

    private Optional<MRGSList> parseListResponse(String response) {
        return Optional.ofNullable(MRGSJson.listWithString(response));
    }
}
