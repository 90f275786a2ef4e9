/*
 * Builds the JSON payloads for metrics, custom purchases and Google history purchases, and sends
 * each as a fire-and-forget POST on the shared client. Each public method assembles its body,
 * attaches the shared owner block through addOwner, resolves its URL from the host and the current
 * app id, then calls post. A JSONException while building is logged, and nothing is sent. Network
 * outcomes are reported only to the log, on the client's thread.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricEvent;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK server's event calls. Each POSTs a JSON body to its endpoint in the background; the
 * outcome is only logged.
 */
public final class MRGServiceApi {

    private final RestClient client;
    private final MRGSHost host;

    public MRGServiceApi(RestClient client, MRGSHost host) {
        this.client = client;
        this.host = host;
    }

    /**
     * Sends {"metrics": [event, ...]} to api/{app_id}/event/metrics/add/.
     */
    public void metrics(List<MetricEvent> events) {
        // Events are serialized in list order. An empty list still sends {"metrics": []}.
        try {
            final JSONArray metrics = new JSONArray();
            for (MetricEvent event : events) {
                metrics.put(event.toJson());
            }
            post(host.getMetrics(appId()), new JSONObject().put("metrics", metrics));
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi#metrics failed", e);
        }
    }

    /**
     * Sends the revenue's own fields with "user", "device" and "appsflyerId" to
     * api/{app_id}/event/custom/.
     */
    public void customPurchaseEvent(MRGSRevenue revenue, String userId, String deviceId, String country,
                                    String advertisingId, String vendorId, String appsFlyerId) {
        try {
            // The revenue's own JSON is the base object. addOwner then writes "device" and "user"
            // and may also write the AppsFlyer key, replacing any entries with those names that
            // toJson already produced.
            final JSONObject body = revenue.toJson();
            addOwner(body, userId, deviceId, country, advertisingId, vendorId, appsFlyerId);
            post(host.makeEndpoint(appId(), MRGSDefine.PATH_EVENT_CUSTOM), body);
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi#customPurchaseEvent failed", e);
        }
    }

    /**
     * Sends a purchase from Google's purchase history, with its receipt, to
     * api/{app_id}/payments/android/add.
     */
    public void historyPurchaseEvent(InAppHistoryPurchase purchase, String userId, String deviceId, String country,
                                     String advertisingId, String vendorId, String appsFlyerId) {
        try {
            // Each product id becomes its own object in an array. For example, ids [a, b] give
            // [{product id: a}, {product id: b}].
            final JSONArray productParams = new JSONArray();
            for (String productId : purchase.getProductIds()) {
                productParams.put(new JSONObject().put(MRGSDefine.J_PRODUCT_ID, productId));
            }
            // Signature and original JSON travel together. They are sent below as one string, not
            // as a nested object.
            final JSONObject receipt = new JSONObject()
                    .put(MRGSDefine.J_SIGNATURE, purchase.getSignature())
                    .put(MRGSDefine.J_DATA, purchase.getOriginalJson());
            final JSONObject body = new JSONObject()
                    .put(MRGSDefine.J_PRODUCT_PARAMS, productParams)
                    .put(MRGSDefine.J_TRANSACTION_ID, purchase.getPurchaseToken())
                    .put(MRGSDefine.J_DEVELOPER_PAYLOAD, purchase.getDeveloperPayload())
                    .put(MRGSDefine.J_CREATE_TIME, purchase.getPurchaseTime() / 1000L)
                    .put(MRGSDefine.J_TRANSACTION_RECEIPT, receipt.toString())
                    .put(MRGSDefine.J_PRODUCT_TYPE, purchase.getPurchaseType())
                    .put(MRGSDefine.J_IS_SUBSCRIPTION, "subs".equals(purchase.getPurchaseType()));
            addOwner(body, userId, deviceId, country, advertisingId, vendorId, appsFlyerId);
            post(host.paymentsGoogle(appId()), body);
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi#historyPurchaseEvent failed", e);
        }
    }

    /**
     * Writes the device and user blocks shared by both purchase events. In Android's org.json,
     * putting a null value removes the key, so a null deviceId, country or userId leaves that
     * field out. The optional ids are added only when non-empty.
     */
    private static void addOwner(JSONObject body, String userId, String deviceId, String country,
                                 String advertisingId, String vendorId, String appsFlyerId) throws JSONException {
        final JSONObject device = new JSONObject()
                .put(MRGSDefine.J_DEVICE_ID, deviceId)
                .put(MRGSDefine.J_COUNTRY, country);
        if (advertisingId != null && !advertisingId.isEmpty()) {
            device.put(MRGSDefine.J_IDFA, advertisingId);
        }
        if (vendorId != null && !vendorId.isEmpty()) {
            device.put(MRGSDefine.J_IDFV, vendorId);
        }
        body.put(MRGSDefine.J_DEVICE, device);
        body.put(MRGSDefine.J_USER, new JSONObject().put(MRGSDefine.J_USER_ID, userId));
        if (appsFlyerId != null && !appsFlyerId.isEmpty()) {
            body.put(MRGSDefine.J_APPSFLYER_ID, appsFlyerId);
        }
    }

    /**
     * Read at every call, so each request uses the app id in effect at that moment.
     */
    private static String appId() {
        return MRGSApplication.getInstance().getAppId();
    }

    /**
     * Runs on the caller's thread only to build the request. The send and the logging of its
     * outcome happen later on a pool thread. url is final so that the callback can name it in the
     * log.
     */
    private void post(final String url, JSONObject body) {
        final HttpRequest request = new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("MRGServiceApi: " + url + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                // Only a 2xx reply counts as success. Any other code is logged as an error
                // together with its status line and body.
                if (response.isSuccessful()) {
                    MRGSLog.vp("MRGServiceApi: " + url + " answered " + response.body());
                } else {
                    MRGSLog.error("MRGServiceApi: " + url + " answered " + response + " " + response.body());
                }
            }
        });
    }
}
