/*
 * Holds the single RestClient that the whole process shares, and lazily builds the server API on
 * top of it once the service reports that it is initialized. requestAsync is a shortcut that runs
 * a request on that shared client's background pool.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.RestClient;

/**
 * The SDK's shared HTTP client and the typed calls to the SDK's server built on it.
 */
public final class TransferManager {

    /**
     * Created when the class loads. Its pool of background threads is shared by every caller of
     * getClient, requestAsync and the API.
     */
    private static final RestClient client = new RestClient();
    private static MRGServiceApi serviceApi;

    private TransferManager() {
    }

    public static RestClient getClient() {
        return client;
    }

    /**
     * Null until MRGService is initialized.
     */
    public static synchronized MRGServiceApi serviceApi() {
        final MRGService service = MRGService.getInstance();
        if (service == null || !service.isInitialized()) {
            return null;
        }
        if (serviceApi == null) {
            serviceApi = new MRGServiceApi(client, ((MRGServiceImpl) service).getHost());
        }
        return serviceApi;
    }

    /**
     * Runs the request in the background; the callback is called there.
     */
    public static void requestAsync(HttpRequest request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }
}
