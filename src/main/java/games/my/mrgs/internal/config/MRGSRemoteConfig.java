/*
 * Process-wide singleton that fetches the config over the shared client, keeps the last good one,
 * and notifies its listeners. load sends a GET. On a 2xx reply it parses the "response" object
 * into an MRGSConfig, stores it, then posts the listener calls to the UI thread. Failures of any
 * kind are logged and leave the previous config in place.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the application's configuration from the SDK's server and gives it, as MRGSConfig, to the
 * listeners. Until the first load succeeds there is no config.
 */
public final class MRGSRemoteConfig {

    /**
     * Called on the main thread each time a load succeeds.
     */
    public interface OnUpdateConfigListener {

        void onConfigUpdated(MRGSConfig config);
    }

    private static final MRGSRemoteConfig instance = new MRGSRemoteConfig();

    /**
     * The copy-on-write list lets listeners be added from any thread, even while a notification
     * loop is running, without the loop failing.
     */
    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the pool thread writes it and other threads read it.
     */
    private volatile MRGSConfig latestConfig;

    private MRGSRemoteConfig() {
    }

    public static MRGSRemoteConfig getInstance() {
        return instance;
    }

    /**
     * The last config loaded, null until one was.
     */
    public MRGSConfig getLatestConfig() {
        return latestConfig;
    }

    /**
     * Only loads that finish later reach the new listener. The current latestConfig is not
     * replayed to it, so a caller that needs the current value should also call getLatestConfig.
     */
    public void addListener(OnUpdateConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * Loads the config with a GET of url, whose JSON reply holds it under "response". The
     * listeners get it on the main thread.
     */
    public void load(String url) {
        // A request without a body, so RestClient sends a GET.
        final HttpRequest request = new HttpRequest.Builder().url(url).build();
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("MRGSRemoteConfig: loading failed: " + e);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                // A non-2xx reply never reaches the parser, and the stored config stays as it was.
                if (!response.isSuccessful()) {
                    MRGSLog.error("MRGSRemoteConfig: loading failed: " + response);
                    return;
                }
                try {
                    // Throws if the body is not JSON or lacks a "response" object. In either case
                    // the catch logs the body and no update happens.
                    final JSONObject config = new JSONObject(response.body()).getJSONObject("response");
                    update(MRGSConfig.from(config));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSRemoteConfig: invalid config: " + response.body(), e);
                }
            }
        });
    }

    private void update(final MRGSConfig config) {
        // The field is set on the pool thread before the UI post, so getLatestConfig already
        // returns the new value before any listener runs.
        latestConfig = config;
        MRGSLog.d("MRGSRemoteConfig: " + config);
        // Every listener sees the same config instance. If one listener throws, the listeners
        // after it in that loop are not called.
        MRGSThreadUtil.runOnUiThread(() -> {
            for (OnUpdateConfigListener listener : listeners) {
                listener.onConfigUpdated(config);
            }
        });
    }
}
