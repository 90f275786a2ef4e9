/*
 * Connects a Cocos2d-x native game layer to the MRGS SDK on Android. Static methods called from
 * native code start the service and drive billing, ads, the showcase, push notifications, the
 * support widget and user login. SDK callbacks are turned into plain strings, lists and ints and
 * passed back through the native methods. SDK calls that must happen on the main thread go through
 * invokeUiThreadIfNeeded, and each callback to native code goes through the replaceable
 * threadHelper. init has to run first, because it starts the service and attaches the shared
 * billing delegate, and the myGamesBilling flag decides which billing instance every later billing
 * call uses.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.firebase.FirebaseApp;
import com.my.utils.Utils;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.MRGSMyGamesBilling;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressWarnings("unused")
public class MRGServiceCpp {

    private static final String LOG_TAG = "[JAVA] MRGServiceCpp";

    /**
     * A second advertising instance for video-only content. It stays null until initAd gets past
     * its try block, and canShowOnlyVideoAd checks for that.
     */
    private static MRGSAdvert advVideo;

    /**
     * Chooses which billing singleton getMRGSBillingInstance returns. It starts as false, and this
     * class only ever sets it to true, in useMyGamesBilling.
     */
    static private boolean myGamesBilling;

    public static void  useMyGamesBilling() {

        Log.v(LOG_TAG, "useMyGamesBilling");

        myGamesBilling = true;

        // The default instance is cleared directly rather than through getMRGSBillingInstance,
        // because the flag is already set and that helper now returns the alternate instance. The
        // next line then moves mBillingDelegate over to the alternate instance.
        MRGSBilling.getInstance().setDelegate(null);
        getMRGSBillingInstance().setDelegate(mBillingDelegate);
    }

    /**
     * The flag is read on every call, so billing calls made before and after useMyGamesBilling can
     * reach different instances.
     */
    static private MRGSBilling getMRGSBillingInstance() {
        return myGamesBilling ? MRGSMyGamesBilling.getInstance() : MRGSBilling.getInstance();
    }

    public interface ThreadHelper {
        void runOnNecessaryThread(final Runnable callback);
    }

    /**
     * This field is public and not final so the host can swap in a helper that runs callbacks on
     * another thread. The default runs the callback at once on whatever thread delivered the SDK
     * event.
     */
    static public ThreadHelper threadHelper = new ThreadHelper() {
        public void runOnNecessaryThread(final Runnable callback) {
            callback.run();
        }
    };

    public static boolean shouldShowCCPAButton(){
        return MRGSGDPR.getInstance().shouldShowCCPAButton(MRGService.getInstance().getCurrentActivity());
    }

    public static void setUserChangedCCPAPrefrences(boolean isAllowed){
        // The boolean is mapped to the SDK's integer preference: allowed is stored as 0 and not
        // allowed as 1. getCurrentCCPAUserPrefrences reads it back as true only when the stored
        // value is 0.
        MRGSGDPR.getInstance().setUserChangedCCPAPreferences(MRGService.getInstance().getCurrentActivity(),isAllowed ? 0 : 1);
    }

    public static boolean getCurrentCCPAUserPrefrences() {
        return MRGSGDPR.getInstance().getCurrentCCPAUserPreference(MRGService.getInstance().getCurrentActivity()) == 0;
    }

    public static void init(final Context context, final String appId, final String secret) {

        // Firebase is initialised before the service starts. The server data delegate is passed in
        // at start so loaded server data and promo banners reach native code. The billing delegate
        // then goes to whichever instance the flag currently selects.
        FirebaseApp.initializeApp(context);

        MRGService.service(context, appId, secret, mServerDataDelegate);

        getMRGSBillingInstance().setDelegate(mBillingDelegate);
    }

    public static void setUseSSL(boolean useSSL) {
    }

    public static void initGameCentre() {

        MRGSShowcase.getInstance().setNewContentListener(new MRGSShowcase.OnNewContentListener() {
            @Override
            public void onNewContent(int count) {
                // Only a count of two or more reaches native code, so a count of 1 or 0 sends
                // nothing.
                if (count > 1)
                    onMrgsNewGCContent();
            }
        });

        MRGSShowcase.getInstance().setShowListener(new MRGSShowcase.OnShowListener() {
            @Override
            public void onShowFinished() {
                onMrgsCloseShowcase();
            }
        });
    }

    public static void openGameCentre() {

        MRGSShowcase.getInstance().showContent();
    }

    public static void initPush() {

        // Local and remote notifications share this one PushDelegate instance. initLocalPush
        // registers the same object for local pushes.
        MRGSNotificationCenter.getInstance().setRemoteDelegate(PushDelegate.instance());
    }

    public static void initAd() {

        // If any step in this block throws, the exception is only logged and the method returns
        // before the video delegates are set up. advVideo is assigned last, so it stays unchanged
        // when an earlier step fails.
        try {
            MRGSAdvertisingFactory.getMRGSAdvertising().setLoadDelegate(mLoadDelegate);
            MRGSAdvertisingFactory.getMRGSAdvertising().setShowDelegate(mShowDelegate);
            MRGSAdvertisingFactory.getMRGSAdvertising().loadContent();

            advVideo = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        }
        catch (Exception e) {
            Log.w("initAd", "MRGServiceNotInitializedException");
            return;
        }

        // Only reached when the try block succeeded, so advVideo is non-null by this point.
        advVideo.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                Log.w("MRGSAdvert.LoadDelegate", "onAdvertisingLoaded VIDEO!");
            }

            @Override
            public void onAdvertisingLoadingError() {
            }
        });

        advVideo.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            @Override
            public void onAdvertisingFinished( boolean isSuccess) {
                onMrgsAdvertisingFinished(true);
            }
        });
        // Loading starts only after both delegates are attached to the video instance.
        advVideo.loadContent();
    }

    public static boolean canShowOnlyVideoAd() {

        // Returns false until initAd has created the video instance.
        if (advVideo != null)
             return advVideo.canShowContent();
        else
            return false;
    }

    public static void initLocalPush() {

        MRGSNotificationCenter.getInstance().setLocalDelegate(PushDelegate.instance());
    }

    public static void uninitLocalPush() {

        // Only the local delegate is cleared here. The remote delegate set by initPush stays in
        // place.
        MRGSNotificationCenter.getInstance().setLocalDelegate(null);
    }

    public static void showMrgsAd() {

        Log.w("MRGSAdvert", "showMrgsAd");

        try {
            // Any exception from the shared instance, for example when the service has not
            // started, is caught and only logged.
            MRGSAdvertisingFactory.getMRGSAdvertising().showContent();
        }
        catch (Exception e) {
            Log.w("showMrgsAd", "MRGServiceNotInitializedException");
        }
    }

    public static void showMrgsAdVideoOnly() {

        Log.w("MRGSAdvert", "showMrgsAdVideoOnly");

        advVideo.showContent();
    }

    /**
     * Each pair is (product id, type). A type of "subs" or "noncons" picks that list, and anything
     * else, including null, counts as consumable. Example: [("gold","cons"), ("vip","subs"),
     * ("x",null)] gives consumables [gold, x] and subscriptions [vip].
     */
    public static void getProductsInfo(final ArrayList<Pair<String, String>> items) {

        Log.v(LOG_TAG, "getProductsInfoWithTypes:");

        final List<String> consumables = new ArrayList<String>();
        final List<String> nonconsumables = new ArrayList<String>();
        final List<String> subscriptions = new ArrayList<String>();
        for (final Pair<String, String> item : items) {
            if ("subs".equals(item.second)) {
                subscriptions.add(item.first);
            } else if ("noncons".equals(item.second)) {
                nonconsumables.add(item.first);
            } else {
                consumables.add(item.first);
            }
            Log.v(LOG_TAG, String.format("%s - %s", item.first, item.second));
        }

        final MRGSBillingEntities.MRGSBankProductsRequest productRequest = new MRGSBillingEntities.MRGSBankProductsRequest();

        productRequest.add(consumables, "cons");
        productRequest.add(nonconsumables, "noncons");
        productRequest.add(subscriptions, "subs");

        // The request is built on the calling thread, and only the SDK call is moved to the main
        // thread. The results come back through mBillingDelegate.onReceiveProductsResponse.
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getMRGSBillingInstance().requestProductsInfo(productRequest);
            }
        });
    }

    public static void buyItem(final String purchaseId, final String payload) {

        Log.v(LOG_TAG, String.format("buyItem(%s, %s)", purchaseId, payload));

        final MRGSBillingProduct purchaseItem = getMRGSBillingInstance().getProductInfo(purchaseId);
        if (purchaseItem == null) {
            // the product has to be fetched via getProductsInfo first
            return;
        }

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // The purchase uses the sku from the cached product, and the payload is passed
                // through unchanged.
                getMRGSBillingInstance().buyItem(purchaseItem.getSku(), payload);
            }
        });
    }

    public static void restoreTransaction() {

        Log.v(LOG_TAG, "restoreTransaction()");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getMRGSBillingInstance().restoreTransaction();
            }
        });
    }

    public static void trackCustomFirebaseEvent(String eventName) {
        Log.v(LOG_TAG, String.format("trackCustomFirebaseEvent(%s)", eventName));

        // The map stays empty, so the Firebase event carries no parameters. The same name is also
        // recorded as a metric, and both calls run on the main thread.
        final TreeMap<String, Object> fbParams = new TreeMap<>();

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSFirebaseAnalytics.getInstance().sendEvent(eventName, fbParams);
                MRGSMetrics.addMetric(eventName);
            }
        });
    }

    public static void closePayment(final String id, final String cp) {

        Log.v(LOG_TAG, String.format("closePayment(%s, %s)", id, cp));

        // Unlike buy and restore, this call runs on the calling thread. It tells the selected
        // billing instance that the purchase with this id has been consumed.
        getMRGSBillingInstance().notifyMRGSAboutConsume(id, cp);
    }

    public static void addSamsungProductPrice(final String itemGroupId, final String itemId, final double priceInUSD) {

        // This method only logs its three arguments.
        Log.v(LOG_TAG, String.format("addSamsungProductPrice(%s, %s, %f)", itemGroupId, itemId, priceInUSD));
    }

    private static final MRGSServerData.MRGSServerDataDelegate mServerDataDelegate = new MRGSServerData.MRGSServerDataDelegate() {
        @Override
        public void loadServerDataDidFinished(final MRGSMap data) {
            Log.v(LOG_TAG, "loadServerDataDidFinished");

            // Each SDK map is turned into a JSON string before the hand-off, so native code
            // receives only strings.
            final String serverDataJson = MRGSJson.stringWithMap(data);

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    onLoadServerDataDidFinished(serverDataJson);
                }
            });
        }

        @Override
        public void loadPromoBannersDidFinished(final MRGSMap promo) {
            Log.v(LOG_TAG, "loadPromoBannersDidFinished");

            final String promoBannersDataJson = MRGSJson.stringWithMap(promo);

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    onLoadPromoBannersDidFinished(promoBannersDataJson);
                }
            });
        }
    };

    /**
     * Both billing instances report to this one delegate. Each callback reads getBillingName from
     * the currently selected instance, and only for logging.
     */
    private static final MRGSBillingDelegate mBillingDelegate = new MRGSBillingDelegate() {

        public void onReceiveProductsResponse(final MRGSBillingEntities.MRGSBankProductsResponse response) {

            List<MRGSBillingProduct> tmpItems;
            // An error response is passed to native code as an empty product list rather than
            // dropped, so native code still gets a completion call. The separate
            // onReceiveProductsError callback only logs.
            if (response.isError()) {
                tmpItems = new ArrayList<>();
            } else {
                tmpItems = response.getValidItems();
            }

            Log.v(LOG_TAG, String.format("MRGSBillingDelegate.loadProductsDidFinished(%s, items.count = %d)", getMRGSBillingInstance().getBillingName(), tmpItems.size()));

            final List<MRGSBillingProduct> items = tmpItems;

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    // Products are wrapped in MRGSPurchaseItemCpp inside the runnable, so the
                    // conversion runs on whichever thread threadHelper uses.
                    List<MRGSPurchaseItemCpp> result = new ArrayList<MRGSPurchaseItemCpp>(items.size());

                    for (MRGSBillingProduct item : items) {
                        result.add(new MRGSPurchaseItemCpp(item));
                    }

                    onLoadProductsDidFinished(result);
                }
            });
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            Log.v(LOG_TAG, String.format("MRGSBillingDelegate.onReceiveProductsError (%s)", response.getError().getErrorText()));
        }

        @Override
        public void onReceiveSuccessfulPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
            Log.v(LOG_TAG, String.format("MRGSBillingDelegate.purchaseComplete(%s, %s, %s)", getMRGSBillingInstance().getBillingName(), mrgsBankPurchaseResult.getPurchaseItem(),  mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getRawPurchaseResult()));

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    // When the transaction is missing, both the transaction id and the raw result
                    // are sent as empty strings.
                    onPurchaseComplete(mrgsBankPurchaseResult.getPurchaseItem().getSku(), mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getTransactionId(), mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getRawPurchaseResult());
                }
            });
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
            // Pending purchases are only logged and are not passed to native code.
            Log.v(LOG_TAG, String.format("MRGSBillingDelegate.onReceivePendingPurchase (%s)", mrgsBankPurchaseResult.getPurchaseItem().getSku()));
        }

        @Override
        public void onReceiveCancelledPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
            Log.v(LOG_TAG, String.format("MRGSBillingDelegate.purchaseCancel(%s, %s, %s)", getMRGSBillingInstance().getBillingName(), mrgsBankPurchaseResult.getPurchaseItem(),  mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getRawPurchaseResult()));

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    // Cancelled and failed purchases both end in onPurchaseFail, so native code
                    // gets the same call for either. A missing purchase item gives a null sku.
                    onPurchaseFail(mrgsBankPurchaseResult.getPurchaseItem() != null ? mrgsBankPurchaseResult.getPurchaseItem().getSku() : null, mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getRawPurchaseResult());
                }
            });
        }

        @Override
        public void onReceiveFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult mrgsBankPurchaseResult) {
            Log.v(LOG_TAG, String.format("MRGSBillingDelegate.purchaseFail(%s, %s, %s)", getMRGSBillingInstance().getBillingName(), mrgsBankPurchaseResult.getPurchaseItem(),  mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getRawPurchaseResult()));

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    onPurchaseFail(mrgsBankPurchaseResult.getPurchaseItem() != null ? mrgsBankPurchaseResult.getPurchaseItem().getSku() : null, mrgsBankPurchaseResult.getTransaction() == null ? "" : mrgsBankPurchaseResult.getTransaction().getRawPurchaseResult());
                }
            });
        }

        @Override
        public void onTransactionsRestoreCompleted() {
        }
    };

    /**
     * Holds a billing product's fields as plain values, copied at construction, for the list sent
     * to onLoadProductsDidFinished.
     */
    public static class MRGSPurchaseItemCpp {
        private String sku;
        private String price;
        private String title;
        private String type;
        private String description;
        private double priceValue;
        private String currencyCode;

        public MRGSPurchaseItemCpp(MRGSBillingProduct item) {
            sku = item.getSku();
            price = item.getPrice();
            title = item.getTitle();
            type = item.getType();
            description = item.getDescription();

            String priceMicros = item.getPriceMicros();
            // The micros string is in millionths of the currency unit, so "4990000" becomes 4.99.
            // A null string gives 0. A non-numeric string throws NumberFormatException inside the
            // conversion loop of onReceiveProductsResponse.
            priceValue = priceMicros != null ? Double.parseDouble(priceMicros) / 1000000.0 : 0;

            String currency = item.getCurrency();
            // The currency code is upper-cased, so "usd" becomes "USD", and a null currency
            // becomes an empty string.
            currencyCode = currency != null ? currency.toUpperCase() : "";
        }
    }

    private static native void onLoadProductsDidFinished(final List<MRGSPurchaseItemCpp> products);
    private static native void onPurchaseComplete(final String sku, final String tranactionIdentifier, final String rawResponse);
    private static native void onPurchaseFail(final String sku, final String rawResponse);
    private static native void onLoadServerDataDidFinished(final String serverDataJson);
    private static native void onLoadPromoBannersDidFinished(final String promoBannersJson);

    /**
     * This field is public and is never assigned in this class. getOpenUDID returns whatever the
     * host stored, or null until then.
     */
    static public String udid;

    public static String getOpenUDID() {
        return udid;
    }

    public static String getLanguage() {
        return MRGSDevice.getInstance().getLanguage();
    }

    public static String getCountry() {
        return MRGSDevice.getInstance().getCountry();
    }

    public static int getReachability() {
        return MRGSDevice.getInstance().getReachability();
    }

    public static String getAdvertisingIdentifier() {
        return MRGSDevice.getInstance().getAdvertisingId();
    }

    public static native void onCountryByGeoIpReceived(String country);

    public static void getCountryByGeoIp() {
        // The geo-IP lookup reports back asynchronously. Native code gets the country when info
        // arrives, and an empty string otherwise; the error object itself is not passed on.
        MRGSDevice.getInstance().getGeoIpInfo((geoIpInfo, mrgsError) -> {
            if (geoIpInfo != null)
                onCountryByGeoIpReceived(geoIpInfo.getCountry());
            else
                onCountryByGeoIpReceived("");
        });
    }

    public static void addMetric(int id, int value, int level, int objectId) {
        MRGSMetrics.addMetric(id, value, level, objectId);
    }

    /**
     * Returns the Cocos2d-x writable path with a trailing slash, for example "/data/files" becomes
     * "/data/files/". When that path is empty, it returns an empty string.
     */
    private static String getWritablePath() {

        String ret = "";

        String value = Cocos2dxHelper.getCocos2dxWritablePath();

        if (value.length() > 0) {
            ret = ret.concat(value);
            ret = ret.concat("/");
        }

        return ret;
    }

    private static final int ADMAN_SHOWCASE = 1;
    private static final int ADMAN_FULLSCREEN_BANNER = 2;
    private static final int ADMAN_INTERSTITIAL = 3;

    private static final MRGSAdvert.ShowDelegate mShowDelegate = new MRGSAdvert.ShowDelegate() {

        @Override
        public void onAdvertisingFinished(boolean isSuccess) {
            Log.w("MRGSAdvert.ShowDelegate", "onAdvertisingFinished");
            onMrgsAdvertisingFinished(true);
        }
    };

    private static native void onMrgsAdvertisingFinished(final boolean vide);

    /**
     * Only a successful load reaches native code; load errors are only logged.
     */
    private static final MRGSAdvert.LoadDelegate mLoadDelegate = new MRGSAdvert.LoadDelegate() {

        @Override
        public void onAdvertisingLoaded() {
            Log.w("MRGSAdvert.LoadDelegate", "onAdvertisingLoaded");

            onMrgsAdvertisingLoaded();
        }

        @Override
        public void onAdvertisingLoadingError() {
            Log.w("MRGSAdvert.LoadDelegate", "onAdvertisingLoadingError");
        }
    };

    private static native void onMrgsAdvertisingLoaded();

    private static native void onMrgsCloseShowcase();

    private static native void onMrgsNewGCContent();

    public static native void initMrgsGameCentre();

    /**
     * One delegate serves both local and remote notifications. The static map filled by setData
     * holds extras per notification id, and clickOnNotification checks it before falling back to
     * the tapped notification's payload.
     */
    public static class PushDelegate implements MRGSPushNotificationHandler.MRGSPushNotificationDelegate {

        private static PushDelegate mInstance;
        private static HashMap<Integer,Bundle> extrasByNotificationId;

        private PushDelegate() {}

        public static void setData(int notificationId, Bundle extras) {
            // The map is created on first use. A repeated id replaces the earlier extras, and this
            // class never removes entries.
            if (extrasByNotificationId == null)
                extrasByNotificationId = new HashMap<Integer,Bundle>();

            extrasByNotificationId.put(notificationId, extras);
        }

        /**
         * The method is synchronized so that concurrent first calls create only one instance.
         */
        static synchronized PushDelegate instance() {
            if (mInstance == null)
                mInstance = new PushDelegate();
            return mInstance;
        }

        @Override
        public void receivedNotification(final int idNotify, final String title, final String msg, MRGSMap payload, final boolean isLocal) {
            Log.v(LOG_TAG, String.format("PushDelegate.receivedNotification(%d, '%s', '%s', %s)", idNotify, title, msg, isLocal ? "local" : "server"));

            // Local notifications are passed to native code when they arrive; remote ones are only
            // logged. Clicks on both kinds are passed on.
            if (isLocal) {
                threadHelper.runOnNecessaryThread(new Runnable() {
                    public void run() {
                        onReceivedNotification(idNotify, title, msg, isLocal);
                    }
                });
            }
        }

        @Override
        public void clickOnNotification(final int idNotify, final String title, final String msg , MRGSMap payload,final boolean isLocal) {
            Log.v(LOG_TAG, String.format("PushDelegate.clickOnNotification(%d, '%s', '%s', %s)", idNotify, title, msg, isLocal ? "local" : "server"));

            threadHelper.runOnNecessaryThread(new Runnable() {
                public void run() {
                    Bundle extras = null;
                    if (extrasByNotificationId != null)
                        extras = extrasByNotificationId.get(idNotify);
                    // Without saved params for this id, the tapped notification's payload gives them.
                    if (extras == null && payload != null && !payload.isEmpty()) {
                        extras = new Bundle();
                        extras.putString("params", payload.asJsonString());
                    }

                    // Falls back to the notification's own id when there are no params or the
                    // type is not one of the mapped values.
                    int id = idNotify;
                    String params = "";

                    if (extras != null && extras.get("params") != null) {
                        params = extras.get("params").toString();

                        // map the payload's "type" to a game notification id
                        Pattern pattern = Pattern.compile(".*type\":\"(.*?)\".*");
                        // The pattern must match the whole string, and the leading greedy part
                        // makes the group take the value after the last type":" in the string.
                        // Example: {"type":"chatMessage","id":5} gives "chatMessage" and therefore
                        // id 14. Because '.' does not match line breaks, params containing a
                        // newline do not match, and the id stays idNotify.
                        Matcher matcher = pattern.matcher(params);
                        if (matcher.matches()) {
                            int count = matcher.groupCount();
                            if (count > 0) {
                                String type = matcher.group(1);
                                // Only one of these comparisons can be true for a given type, so
                                // at most one assignment happens. For example, "SocialGift" gives
                                // 11, and any unlisted type keeps the fallback id.
                                if (type.equals("chatMessage"))
                                    id = 14;
                                if (type.equals("contestCallMembers"))
                                    id = 13;
                                if (type.equals("SocialGift"))
                                    id = 11;
                            }
                        }
                    }

                    // params is an empty string when neither saved params nor a payload exist.
                    onClickOnNotification(id, title, msg, isLocal, params);

                }
            });
        }
    }

    public static void addNotificationChannel(String id, String name, String sound) {

        // Each channel gets lights enabled and the given sound, and is created with the
        // application context.
        MRGSNotificationChannel channel = new MRGSNotificationChannel(id, name);
        channel.setSound(sound);
        channel.enableLights(true);
        MRGSNotificationCenter.getInstance().createNotificationChannel(MRGService.getAppContext(), channel);

        Log.v(LOG_TAG, String.format("addNotificationChannel %s %s %s", id, name, sound));
    }

    public static void addLocalPush(final MRGSPushNotification notification) {

        Log.v(LOG_TAG, String.format("addLocalPush(%s)", notification.getJson()));

        // The notification is adjusted before it is scheduled. An empty title becomes null, and an
        // empty large icon gets a default drawable name above API level 23 (M).
        if (notification.getTitle().isEmpty()) {
            notification.setTitle(null);
        }

        if (notification.getLargeIcon().isEmpty() && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            notification.setLargeIcon("ic_ldefaultnotification");
        }

        // When custom pushes are allowed, a custom layout is filled with the icon, title and
        // message.
        if (Utils.canUseCustomPush()) {
            notification.setCustomViewResId(com.my.juggernautwars.R.layout.custom_notification_layout);
            // The icon name is looked up as a drawable in the app's package. getIdentifier returns
            // 0 when there is no such resource, so the image is set only when a real resource was
            // found.
            int largeIconResId = MRGService.getAppContext().getResources().getIdentifier(notification.getLargeIcon(), "drawable",  MRGService.getAppContext().getPackageName());
            if (largeIconResId != 0)
                notification.setCustomImage(com.my.juggernautwars.R.id.big_icon, largeIconResId);
            // The title passed here is null if it was empty above.
            notification.setCustomTextString(com.my.juggernautwars.R.id.content_title, notification.getTitle());
            // This unqualified R resolves to the R class of the games.my.mrgs package, while the
            // other view ids come from the game's own R class.
            notification.setCustomTextString(R.id.text, notification.getMessage());
        }

        MRGSNotificationCenter.getInstance().addLocalPush(notification);
    }

    public static void removeLocalPush(final int tagId) {

        Log.v(LOG_TAG, String.format("removeLocalPush(%d)", tagId));

        MRGSNotificationCenter.getInstance().removeLocalPush(tagId);
    }

    public static MRGSPushNotification getLocalPush(final int tagId) {

        Log.v(LOG_TAG, String.format("getLocalPush(%d)", tagId));

        return MRGSNotificationCenter.getInstance().getLocalPush(tagId);
    }

    public static List<MRGSPushNotification> getAllLocalPushes() {

        Log.v(LOG_TAG, "getAllLocalPushes()");

        // The SDK list is copied into a typed list. Each element is cast, so an element that is
        // not a MRGSPushNotification would throw ClassCastException.
        MRGSList notifysList = MRGSNotificationCenter.getInstance().getAllLocalPushes();

        List<MRGSPushNotification> notifysArray = new ArrayList<>(notifysList.size());

        for(int i=0;i<notifysList.size();i++){
            notifysArray.add((MRGSPushNotification)notifysList.get(i));
        }

        return notifysArray;
    }

    public static void sendAFEvent(final String eventName, final String value) {

        Log.v(LOG_TAG, String.format("sendAFEvent('%s', '%s')", eventName, value));

        final MRGSMap params = new MRGSMap();
        params.put("param1",value);
    }

    public static void sendHandleException(final String owner, final  String exception) {

        // When the exception text is null or empty, the one-argument report is used and only the
        // owner is sent.
        if (exception == null || exception.length() == 0) {
            Log.v(LOG_TAG, String.format("sendHandleException('%s')", owner));

            MRGSCrashReports.sendHandleException(owner);
        }
        else {
            Log.v(LOG_TAG, String.format("sendHandleException('%s', '%s')", owner, exception));

            MRGSCrashReports.sendHandleException(owner, exception);
        }
    }

    public static void markUserAsCheater(final int checks, final int passed, final String reason) {

        // When the reason is null or empty, the two-argument overload is used and no reason is
        // sent.
        if (reason == null || reason.length() == 0) {
            Log.v(LOG_TAG, String.format("markUserAsCheater(%d, %d)", checks, passed));

            MRGSUsers.getInstance().markUserAsCheater(checks, passed);
        }
        else {
            Log.v(LOG_TAG, String.format("markUserAsCheater(%d, %d, '%s')", checks, passed, reason));

            MRGSUsers.getInstance().markUserAsCheater(checks, passed, reason);
        }
    }

    // mygames support

    private static void checkTickets() {
        MRGSMyGamesSupport.getInstance().checkTickets(new BiConsumer<Integer, MRGSError>() {
            @Override
            public void accept(final Integer unreadCount, final MRGSError mrgsError) {

                // Any unread count above zero becomes true, so 3 gives true and 0 gives false.
                final boolean hasNotifications = unreadCount > 0;

                Log.v(LOG_TAG, String.format("MyGamesSupportTickerListener.onTicketResponse(%s)", hasNotifications));

                threadHelper.runOnNecessaryThread(new Runnable() {
                    public void run() {
                        onMyComSupportTicketResponse(hasNotifications);
                    }
                });
            }
        });
    }

    public static void initMyComSupport(final String accountId) {
        // This only starts a ticket check. The result arrives later through
        // onMyComSupportTicketResponse.
        checkTickets();
    }

    public static void openMyComSupport() {
        openMyComSupportWithCategoryAndText("", "");
    }

    /**
     * The widget opens on the page for the given category. openMyComSupport calls this with empty
     * strings.
     */
    public static void openMyComSupportWithCategoryAndText(final String category, final String text) {

        Log.v(LOG_TAG, "openMyComSupport");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {


                // The activity the service is tracking right now is read here, on the main thread,
                // when the widget is shown.
                Activity activity = MRGService.getInstance().getCurrentActivity();

                MRGSMyGamesSupportWidgetConfig config = MRGSMyGamesSupportWidgetConfig.newInstance();
                config.setPage(MRGSMyGamesSupportWidgetPage.makeCategoryPath(category));

                // The close or error callback goes back through threadHelper, so native code
                // learns the outcome on the thread that helper chooses.
                MRGSMyGamesSupport.getInstance().show(activity, config, new Consumer<MRGSError>() {
                    @Override
                    public void accept(final MRGSError mrgsError) {
                        // No error: the widget was closed.
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            public void run() {
                                if (mrgsError == null) {
                                    onMyComSupportClose();
                                } else {
                                    onMyComSupportError(mrgsError.getErrorText());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private static native void onMyComSupportError(final String error);
    private static native void onMyComSupportClose();
    private static native void onMyComSupportTicketResponse(final boolean hasNotifications);

    public static void checkMyComSupportTickets(final double delay) {
        // Each call starts a new check at once, in the same way as initMyComSupport.
        checkTickets();
    }

    // user login

    public static boolean isAuthorized() {
        Log.v(LOG_TAG, "isAuthorized");
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        // Returns true only for a user id that is both non-null and non-empty.
        return userId != null && userId.length() > 0;
    }

    public static String getCurrentUser() {
        Log.v(LOG_TAG, "getAuthorizedUserId");
        return MRGSUsers.getInstance().getCurrentUserId();
    }

    public static void removeCurrentUser() {
        Log.v(LOG_TAG, "removeCurrentUser");
        MRGSUsers.getInstance().logoutCurrentUser();
    }

    public static void authUser(final String userId) {

        Log.v(LOG_TAG, String.format("authUser('%s')", userId));

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // The user id is set on the main thread, and then an integration check runs whose
                // result is only logged.
                MRGSUsers.getInstance().setUserId(userId);

                MRGService.getInstance().checkIntegration(new Consumer<MRGSIntegrationCheckResult>() {
                    @Override
                    public void accept(MRGSIntegrationCheckResult mrgsIntegrationCheckResult) {
                        Log.v(LOG_TAG, "[MRGS Check Integration] result=" + mrgsIntegrationCheckResult.getStatus());
                    }
                });
            }
        });
    }

    // helpers

    private static void invokeUiThreadIfNeeded(final Runnable runnable)
    {
        // This compares the current thread with the main looper's thread. On the main thread the
        // runnable finishes before this method returns; otherwise it is posted and runs later, so
        // callers cannot count on the work being done when the method returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        }
        else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * NotType receives the id mapped from the payload type, or the notification's own id when no
     * mapping applied.
     */
    private native static void onClickOnNotification(int NotType, String title, String msg, boolean isLocal, String paramstmp);

    private native static void onReceivedNotification(final int idNotify, final String title, final String msg, final boolean isLocal);

    public static void onStart(final Activity activity) {

    }

    public static void onStop(final Activity activity) {

    }

    public static String getVersion() {
        // Returns a fixed string without asking the SDK.
        return "5.0.4";
    }
}
