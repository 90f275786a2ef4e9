/*
 * Builds one JSON body per event and sends it asynchronously. trackPurchase builds its parameter
 * map itself, while trackSubscription and trackTrial take it from the event's toMap. sendEvent
 * needs an initialized MRGService. It fills in the user, device and attribution fields on the
 * caller's thread, then adds the device id inside the OpenUDID callback, which also builds and
 * posts the HTTP request. Nothing is retried or queued: an uninitialized service, a JSON error or
 * a failed request drops the event with a log line.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.AppsFlyerEvent;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the analytics events to the SDK's server: each one is POSTed in the background to
 * api/{app_id}/event/custom/ as {"eventName", "customParams", "user": {"userId"}, "device":
 * {"deviceId", "country", "idfa", "idfv"}, "appsflyerId"}, the owner fields laid out as the
 * custom purchase event has them. The outcome is only logged.
 */
public final class AnalyticsImpl extends MRGSAnalytics {

    /** The attribution service's standard event names. */
    static final String EVENT_PURCHASE = "af_purchase";
    static final String EVENT_SUBSCRIBE = "af_subscribe";
    static final String EVENT_START_TRIAL = "af_start_trial";

    private static final String J_EVENT_NAME = "eventName";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AnalyticsImpl INSTANCE = new AnalyticsImpl();

    private AnalyticsImpl() {
    }

    public static MRGSAnalytics getInstance() {
        return INSTANCE;
    }

    /**
     * A one-time purchase, one product of it.
     *
     * @param price what is reported as revenue; the caller passes 0.0 for a test purchase
     */
    public void trackPurchase(String productId, String transactionId, String currency, int quantity, double price) {
        // Sorted keys, as the events' own maps give them.
        final Map<String, Object> params = new TreeMap<>();
        params.put("af_content_id", productId);
        params.put("af_order_id", transactionId);
        params.put("af_currency", currency);
        params.put("af_quantity", quantity);
        // Revenue is reported exactly as passed; no test-purchase check happens here.
        params.put("af_revenue", price);
        sendEvent(EVENT_PURCHASE, params);
    }

    public void trackSubscription(SubscriptionEvent event) {
        track(EVENT_SUBSCRIBE, event);
    }

    public void trackTrial(TrialEvent event) {
        track(EVENT_START_TRIAL, event);
    }

    private void track(String eventName, AppsFlyerEvent event) {
        // A null event is logged and dropped; nothing is sent.
        if (event == null) {
            MRGSLog.error("MRGSAnalytics " + eventName + " skipped, cause: event is null");
            return;
        }
        MRGSLog.d("MRGSAnalytics " + eventName + ": " + event);
        sendEvent(eventName, event.toMap());
    }

    private void sendEvent(final String eventName, Map<String, Object> params) {
        final MRGService service = MRGService.getInstance();
        // Checked first. An event tracked before initialization is dropped, not kept for later.
        if (!service.isInitialized()) {
            MRGSLog.error("MRGSAnalytics " + eventName + " skipped, cause: MRGService wasn't initialized");
            return;
        }
        final JSONObject body = new JSONObject();
        final JSONObject device = new JSONObject();
        try {
            body.put(J_EVENT_NAME, eventName);
            body.put(MRGSDefine.J_CUSTOM_PARAMS, new JSONObject(params));
            // With no signed-in user the event goes out with an empty id.
            body.put(MRGSDefine.J_USER, new JSONObject()
                    .put(MRGSDefine.J_USER_ID, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            device.put(MRGSDefine.J_COUNTRY, MRGSDevice.getInstance().getCountry());
            final String advertisingId = DeviceUtils.getAdvertisingId();
            // Null or empty advertising and vendor ids are left out rather than sent as empty
            // strings.
            if (advertisingId != null && !advertisingId.isEmpty()) {
                device.put(MRGSDefine.J_IDFA, advertisingId);
            }
            final String vendorId = DeviceUtils.getVendorId();
            if (vendorId != null && !vendorId.isEmpty()) {
                device.put(MRGSDefine.J_IDFV, vendorId);
            }
            body.put(MRGSDefine.J_DEVICE, device);
            // The attribution id is added only when it is known and not empty.
            final String appsFlyerId = ((MRGServiceImpl) service).getAppsFlyerId();
            if (appsFlyerId != null && !appsFlyerId.isEmpty()) {
                body.put(MRGSDefine.J_APPSFLYER_ID, appsFlyerId);
            }
        } catch (JSONException e) {
            MRGSLog.error("MRGSAnalytics " + eventName + " not sent, cause: " + e);
            return;
        }
        // The URL is built now, before the wait for the OpenUDID.
        final String url = ((MRGServiceImpl) service).getHost()
                .makeEndpoint(MRGSApplication.getInstance().getAppId(), MRGSDefine.PATH_EVENT_CUSTOM);
        // The OpenUDID may arrive later and on another thread; the event is sent then.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            try {
                // device is already inside body, so adding the id here changes the body that gets
                // posted. A null OpenUDID is sent as an empty string.
                device.put(MRGSDefine.J_DEVICE_ID, openUDID == null ? "" : openUDID);
            } catch (JSONException e) {
                MRGSLog.error("MRGSAnalytics " + eventName + " not sent, cause: " + e);
                return;
            }
            final HttpRequest request = new HttpRequest.Builder()
                    .url(url)
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                    .build();
            // Sent off the caller's thread. Both outcomes only log, and an unsuccessful reply is
            // not retried.
            TransferManager.requestAsync(request, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MRGSLog.error("MRGSAnalytics " + eventName + " failed, cause: " + e);
                }

                @Override
                public void onResponse(Call call, HttpResponse response) {
                    if (response.isSuccessful()) {
                        MRGSLog.vp("MRGSAnalytics " + eventName + " sent, answer: " + response.body());
                    } else {
                        MRGSLog.error("MRGSAnalytics " + eventName + " failed with code " + response.code());
                    }
                }
            });
        });
    }
}
