/*
 * Sends two requests through MRGSTransferManager's buffer and acts as the transfer delegate for
 * both actions. A reply is parsed as JSON, and only its "response" map is forwarded. The delegate
 * method is chosen by the action echoed in the request data, and the call is posted to the UI
 * thread.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Loads the application's server data and promo banners from the SDK's server and hands each
 * reply's "response" object to the delegate on the main thread.
 */
public final class MRGSServerData implements MRGSTransferManager.MRGSTransferManagerDelegate {

    public interface MRGSServerDataDelegate {

        void loadServerDataDidFinished(MRGSMap data);

        void loadPromoBannersDidFinished(MRGSMap promo);
    }

    private static final String ACTION_SERVER_DATA = "loadServerData";
    private static final String ACTION_PROMO_BANNERS = "loadPromoBanners";

    private final MRGSServerDataDelegate delegate;

    public MRGSServerData(MRGSServerDataDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Registers for both replies with the service and sends both requests.
     */
    public void load(MRGServiceImpl service) {
        // Registration comes before the requests are buffered, so even a fast reply finds this
        // delegate in place.
        service.registerTransferManagerDelegate(ACTION_SERVER_DATA, this);
        service.registerTransferManagerDelegate(ACTION_PROMO_BANNERS, this);
        MRGSTransferManager.addToSendingBuffer(request(ACTION_SERVER_DATA));
        MRGSTransferManager.addToSendingBuffer(request(ACTION_PROMO_BANNERS));
    }

    /**
     * Builds {GET:{action:…}, POST:{}}; uploadFinished reads the action back from the GET part of
     * this same map.
     */
    private static MRGSMap request(String action) {
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", action));
        request.put("POST", new MRGSMap());
        return request;
    }

    @Override
    public void uploadFinished(String response, MRGSMap data) {
        // The action is taken from the request map handed back, not from the reply body.
        final Object action = data == null ? null : data.getFromPath("GET", "action");
        final MRGSMap answer = MRGSJson.mapWithString(response);
        final Object result = answer == null ? null : answer.get("response");
        // A reply that is not JSON, lacks "response", or holds a list or a string there ends here
        // with an error log.
        if (!(result instanceof MRGSMap)) {
            MRGSLog.error("MRGSServerData: no data in the reply to " + action + ": " + response);
            return;
        }
        if (delegate == null) {
            return;
        }
        final MRGSMap map = (MRGSMap) result;
        // An action other than the two registered ones is passed over without a log.
        if (ACTION_SERVER_DATA.equals(action)) {
            MRGSThreadUtil.runOnUiThread(() -> delegate.loadServerDataDidFinished(map));
        } else if (ACTION_PROMO_BANNERS.equals(action)) {
            MRGSThreadUtil.runOnUiThread(() -> delegate.loadPromoBannersDidFinished(map));
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap originalParams) {
        MRGSLog.error("MRGSServerData: loading failed: " + error);
    }
}
