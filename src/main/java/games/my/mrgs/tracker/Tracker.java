/*
 * Two public calls share one private send path. It builds the JSON body synchronously and resolves
 * the endpoint URL from the app id and the event path. It then waits for the device id
 * asynchronously before posting. Nothing is returned to the caller; failures only reach the log.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends ad revenue events to the MRGS server's event endpoints.
 */
public final class Tracker {

    private static final String J_EVENT_NAME = "eventName";

    /**
     * Eagerly created singleton; the class holds no state, so the shared instance is only a point
     * of access.
     */
    private static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    private Tracker() {
    }

    /**
     * Revenue of a shown ad.
     */
    public void trackAdRevenue(String monetizationNetwork, String mediationNetwork, String currency,
                               double revenue, Map<String, String> customParams) {
        // Passes no event name, so the body has no eventName key.
        send(MRGSDefine.PATH_EVENT_AD_REVENUE, null, monetizationNetwork, mediationNetwork, currency,
                revenue, customParams);
    }

    /**
     * Revenue of a loaded ad, under the given event name.
     */
    public void trackAdEvent(String eventName, String monetizationNetwork, String mediationNetwork,
                             String currency, double revenue, Map<String, String> customParams) {
        send(MRGSDefine.PATH_EVENT_AD_LOADED, eventName, monetizationNetwork, mediationNetwork, currency,
                revenue, customParams);
    }

    private void send(final String path, String eventName, String monetizationNetwork,
                      String mediationNetwork, String currency, double revenue,
                      Map<String, String> customParams) {
        final JSONObject body = new JSONObject();
        // A JSONException here, such as from a NaN or infinite revenue that JSON cannot hold,
        // drops the event after logging it.
        try {
            // eventName is added only for the loaded-ad path; revenue events leave it out.
            if (eventName != null) {
                body.put(J_EVENT_NAME, eventName);
            }
            body.put(MRGSDefine.J_EVENT_REVENUE, revenue);
            body.put(MRGSDefine.J_EVENT_REVENUE_CURRENCY, currency);
            body.put(MRGSDefine.J_MONETIZATION_NETWORK, monetizationNetwork);
            body.put(MRGSDefine.J_MEDIATION_NETWORK, mediationNetwork);
            // Null custom params become an empty object, so the key is always present. The map's
            // entries are copied into a new JSONObject.
            body.put(MRGSDefine.J_CUSTOM_PARAMS,
                    customParams == null ? new JSONObject() : new JSONObject(customParams));
            // With no current user an empty id is sent rather than a missing key.
            body.put(MRGSDefine.J_USER_ID, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        } catch (JSONException e) {
            MRGSLog.error("Tracker: event for " + path + " not sent, cause: " + e);
            return;
        }
        final String appId = MRGSApplication.getInstance().getAppId();
        // The URL is built before the device-id lookup, from the service host; the cast assumes
        // MRGService is MRGServiceImpl.
        final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(appId, path);
        // The device id comes through a callback, so the post happens only once it arrives; a null
        // id is sent as an empty string.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            try {
                body.put(MRGSDefine.J_DEVICE_ID, openUDID == null ? "" : openUDID);
            } catch (JSONException e) {
                MRGSLog.error("Tracker: event for " + path + " not sent, cause: " + e);
                return;
            }
            final HttpRequest request = new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                    .build();
            // The response body is not read; only an IOException or an unsuccessful code is
            // logged.
            TransferManager.requestAsync(request, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MRGSLog.error("Tracker: event for " + path + " failed, cause: " + e);
                }

                @Override
                public void onResponse(Call call, HttpResponse response) {
                    if (!response.isSuccessful()) {
                        MRGSLog.error("Tracker: event for " + path + " failed with code " + response.code());
                    }
                }
            });
        });
    }
}
