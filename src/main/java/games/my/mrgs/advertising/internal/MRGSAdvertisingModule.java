/*
 * Plugs the advertising feature into the service lifecycle. `init` publishes the module as a
 * static instance and loads saved prices into `MRGSPriceKeeper`. It then starts a background sweep
 * of cached ad-tech folders, creates the first advert and registers this object as transfer
 * delegate for two campaign-check actions. Adverts live in a list whose position is the id sent
 * with each request, so the upload callbacks route cross-promo responses back to the advert at
 * that index, falling back to index 0. Price callbacks from loaded and opened ads are forwarded to
 * `MRGSPriceKeeper`.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSAdvertisingProvider {

    private static final String MODULE_VERSION = "6.13.2";

    /**
     * Stays null until `init` runs, so `isInitialized` is false and `getInstance` returns null
     * before then.
     */
    private static MRGSAdvertisingModule self = null;
    /**
     * An advert's position in this list is its id: `MRGSAdverts.newInstance` passes the current
     * count as the new advert's index before adding it.
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    /**
     * Static instance
     */

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    synchronized void addAdvertising(MRGSAdvertImpl advert) {
        _mrgsAdverts.add(advert);
    }

    synchronized MRGSAdvertImpl getAdvertising(int index) {
        return _mrgsAdverts.get(index);
    }

    synchronized int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    /**
     * API
     */

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> paramsMap, Map<String, JSONObject> modules) {
        // Set first, because `MRGSAdverts.getDefault` and `newInstance` reach adverts through this
        // field.
        self = this;
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);

        MRGServiceImpl service = (MRGServiceImpl) mrgService;
        Context context = service.getContext();
        // Loads the persisted average price before any `onAdLoaded` can update it; until then the
        // keeper has no preferences to write to.
        MRGSPriceKeeper.getInstance().prepare(context);
        // Runs on a background thread, so `init` does not wait for old ad-tech folders to be
        // deleted.
        MRGSAdvertisingUtils.removeAllDspAds(context);
        // Expected to add the advert at index 0, which the upload callbacks use as their fallback
        // target.
        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);

        // The lambda ignores its argument and refreshes tracking links with the application
        // context captured here.
        service.registerTransferManagerDelegate("online",
                new OnlineActionHandler(p -> AdTrackingLinkManager.INSTANCE.update(context)));
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        // Null activities are skipped rather than passed to the link manager.
        if (activity != null) {
            AdTrackingLinkManager.INSTANCE.onStart(activity);
        }
    }

    @Override
    public void onAppStop(Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.INSTANCE.onStop(activity);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    @Override
    public String getBuild() {
        return String.valueOf(11395);
    }

    @Override
    public String getVersion() {
        return MODULE_VERSION;
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, for example "6.13.2:11395".
        return getVersion() + ":" + getBuild();
    }

    /**
     * Delegates
     */
    @Override
    public void uploadFinished(String loadData, MRGSMap info) {
        // Only responses whose sending parameters carry a `cross_promo` entry are handled; other
        // uploads on the registered actions are ignored.
        if (!isCrossPromoRequest(info)) return;
        // cross promo campaign check
        MRGSMap response = MRGSJson.mapWithString(loadData);
        boolean isCorrect = response != null;
        // Unparseable data is routed through `uploadFailed` with a null response, so the target
        // advert still receives `onLoadingError`.
        if (!isCorrect) {
            uploadFailed(null, "invalid loadData: " + (loadData == null ? "null" : loadData), info);
            return;
        }
        if (!response.containsKey("response")) {
            uploadFailed(response, "response is null", info);
            return;
        }
        // With no adverts registered, a valid response is dropped without any callback.
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl mrgsAdvert = _mrgsAdverts.get(0);
            int advertisingid = 0;

            // определяем из какого MRGSAdvert был инициализирован запрос
            Object advertisingIdParam = info.getFromPath("SENDING_PARAMS", "advertisingid");
            // Example: id 2 with three adverts selects the third advert; id 5 with three adverts
            // keeps the advert at index 0.
            if (advertisingIdParam instanceof Integer) {
                advertisingid = (Integer) advertisingIdParam;
                if (advertisingid < _mrgsAdverts.size()) {
                    mrgsAdvert = _mrgsAdverts.get(advertisingid);
                }
            }

            boolean isRoller = response.containsKey("response_type") && "roller".equals(response.get("response_type"));
            // Roller responses are treated as failures so the advert sees a loading error instead
            // of content.
            if (isRoller) {
                uploadFailed(response, "roller not supported anymore", info);
                return;
            }

            // A `response` value that is not a map leads to neither content processing nor an
            // error callback.
            if (response.get("response") instanceof MRGSMap) {
                mrgsAdvert.processContentCheck((MRGSMap) response.get("response"));
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap info) {
        // Failures that `uploadFinished` raises pass this check again with the same info, so they
        // always reach the advert.
        if (!isCrossPromoRequest(info)) return;
        MRGSLog.error("MRGSAdvertisingModule: " + error);

        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl mrgsAdvert = _mrgsAdverts.get(0);
            int advertisingid = 0;

            // определяем из какого MRGSAdvert был инициализирован запрос
            Object advertisingIdParam = info.getFromPath("SENDING_PARAMS", "advertisingid");
            if (advertisingIdParam instanceof Integer) {
                advertisingid = (Integer) advertisingIdParam;
                if (advertisingid < _mrgsAdverts.size()) {
                    mrgsAdvert = _mrgsAdverts.get(advertisingid);
                }
            }

            if (mrgsAdvert != null) {
                mrgsAdvert.onLoadingError();
            }
        }
    }

    /**
     * Any non-null `cross_promo` value marks the request, whatever its content.
     */
    private boolean isCrossPromoRequest(MRGSMap info) {
        return info != null && info.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }

    /**
     * Saves the last loaded price for the current and later shows of the ad
     */
    @Override
    public void onAdLoaded(double price, String currency, String id) {
        MRGSPriceKeeper.getInstance().addPrice(price, currency, id);
    }

    @Override
    public void onAdOpen(String id) {
        // Removing the price lets the keeper keep it as the backup price returned while no other
        // price is stored.
        MRGSPriceKeeper.getInstance().removePrice(id);
    }

}
