package com.ironsource.mediationsdk;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoBaseListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IronSource ad mediation on this device (the network behind IronSource; not a
 * class of the real SDK). It holds the rewarded videos and interstitials a run makes available
 * (each with the revenue in USD and the ad network the run gives), the rewarded-video placements
 * the run configures and the ones it caps, and what the app told the SDK (init, listeners,
 * segment, metadata).
 *
 * Rewarded videos: after init the first available ad is loaded and the rewarded listener hears
 * onAdAvailable (onAdReady for a manual listener). showRewardedVideo(placement) plays it: opened,
 * the impression (an ImpressionData with the ad's revenue) to every impression-data listener,
 * rewarded with the Placement, closed; then the next available ad is loaded (onAdAvailable /
 * onAdReady) or, with none left, onAdUnavailable. With nothing loaded, an unknown placement (and
 * no default one) or a capped placement, the show fails (onAdShowFailed with an IronSourceError).
 * Interstitials: loadInterstitial takes the next available one (onAdReady) or fails to load;
 * showInterstitial plays the loaded one: opened, the impression, show succeeded, closed.
 * Every callback arrives on the main looper, read from the listener set at that moment.
 *
 * For tests: makeRewardedVideoAvailable(revenue, adNetwork), makeInterstitialAvailable(revenue,
 * adNetwork), addPlacement(name, rewardName, rewardAmount) (the first added is the default one),
 * setPlacementCapped(name, capped), isInitialized(), getAppKey(), getSegmentName(),
 * getSegmentCustom(key), getMetaData(key), getLifetimeRevenue(), reset(); the error codes below.
 */
public final class IronSourceStandIn {

    /** init has not been called; nothing loads. */
    public static final int ERROR_NOT_INITIALIZED = 508;
    /** No ad is loaded to show, or none is available to load. */
    public static final int ERROR_NO_ADS = 509;
    /** The placement asked for is not configured and there is no default placement. */
    public static final int ERROR_NO_PLACEMENT = 510;
    /** The placement asked for is capped. */
    public static final int ERROR_PLACEMENT_CAPPED = 524;

    static final String AD_UNIT_REWARDED_VIDEO = "rewarded_video";
    static final String AD_UNIT_INTERSTITIAL = "interstitial";
    /**
     * This stub reports the same A/B group and precision for every ad; the real mediation reports
     * the values of each auction.
     */
    private static final String AB_GROUP = "A";
    private static final String PRECISION_BID = "BID";

    // What the run sets up.
    private static final Deque<Ad> rewardedAds = new ArrayDeque<>();
    private static final Deque<Ad> interstitialAds = new ArrayDeque<>();
    private static final Map<String, Placement> placements = new LinkedHashMap<>();
    private static final Set<String> cappedPlacements = new HashSet<>();
    private static Ad loadedInterstitial;
    private static double lifetimeRevenue;
    private static int adCounter;

    // What the app tells the SDK.
    private static boolean initialized;
    private static String appKey;
    private static LevelPlayRewardedVideoListener rewardedListener;
    private static LevelPlayRewardedVideoManualListener rewardedManualListener;
    private static LevelPlayInterstitialListener interstitialListener;
    private static final List<ImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();
    private static String segmentName;
    private static Map<String, String> segmentCustoms = new LinkedHashMap<>();
    private static final Map<String, String> metaData = new LinkedHashMap<>();

    private IronSourceStandIn() {}

    /**
     * Makes one more rewarded video available. When none was loaded and the SDK is initialized it
     * loads at once and the rewarded listener hears of it; otherwise it waits its turn.
     *
     * @param revenue the ad's revenue in USD
     * @param adNetwork the network that serves the ad, e.g. "AdMob"
     */
    public static synchronized void makeRewardedVideoAvailable(double revenue, String adNetwork) {
        Ad ad = new Ad(++adCounter, revenue, adNetwork);
        rewardedAds.addLast(ad);
        if (initialized && rewardedAds.size() == 1) {
            loadRewarded(ad);
        }
    }

    /**
     * Makes one more interstitial available; the app's next loadInterstitial loads it.
     *
     * @param revenue the ad's revenue in USD
     * @param adNetwork the network that serves the ad
     */
    public static synchronized void makeInterstitialAvailable(double revenue, String adNetwork) {
        interstitialAds.addLast(new Ad(++adCounter, revenue, adNetwork));
    }

    /**
     * Configures a rewarded-video placement (replacing one with the same name). The first one
     * added is the default placement, used when the app shows without a known placement name.
     */
    public static synchronized void addPlacement(String name, String rewardName, int rewardAmount) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Placement name cannot be empty.");
        }
        placements.put(name, new Placement(name, rewardName, rewardAmount));
    }

    /** Caps the placement (its shows fail) or lifts the cap. */
    public static synchronized void setPlacementCapped(String name, boolean capped) {
        if (capped) {
            cappedPlacements.add(name);
        } else {
            cappedPlacements.remove(name);
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** The app key init was given, null before init. */
    public static synchronized String getAppKey() {
        return appKey;
    }

    /** The segment name of the last segment the app set, null if none. */
    public static synchronized String getSegmentName() {
        return segmentName;
    }

    /** A custom value of the last segment the app set, null if it has none. */
    public static synchronized String getSegmentCustom(String key) {
        return segmentCustoms.get(key);
    }

    /** The metadata value the app set last for the key, null if none. */
    public static synchronized String getMetaData(String key) {
        return metaData.get(key);
    }

    /** The revenue in USD of every impression shown so far. */
    public static synchronized double getLifetimeRevenue() {
        return lifetimeRevenue;
    }

    /**
     * Forgets what the run set up: the available and loaded ads, the placements, the caps and the
     * revenue shown so far. What the app told the SDK (init, listeners, segment, metadata) stays,
     * as it does for the life of the app's process.
     */
    public static synchronized void reset() {
        rewardedAds.clear();
        interstitialAds.clear();
        placements.clear();
        cappedPlacements.clear();
        loadedInterstitial = null;
        lifetimeRevenue = 0;
        adCounter = 0;
    }

    // The SDK's side, called by IronSource.

    static synchronized void init(String key) {
        appKey = key;
        if (initialized) {
            return;
        }
        initialized = true;
        Ad ad = rewardedAds.peekFirst();
        if (ad != null) {
            loadRewarded(ad);
        }
    }

    static synchronized void setRewardedListener(LevelPlayRewardedVideoListener listener) {
        rewardedListener = listener;
        rewardedManualListener = null;
    }

    static synchronized void setRewardedManualListener(LevelPlayRewardedVideoManualListener listener) {
        rewardedManualListener = listener;
        rewardedListener = null;
    }

    static synchronized void setInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    static void addImpressionListener(ImpressionDataListener listener) {
        if (listener != null && !impressionListeners.contains(listener)) {
            impressionListeners.add(listener);
        }
    }

    /** Takes the segment as it is now; a null segment clears it. */
    static synchronized void setSegment(IronSourceSegment value) {
        segmentName = value != null ? value.getSegmentName() : null;
        segmentCustoms = value != null ? value.getCustoms() : new LinkedHashMap<>();
    }

    static synchronized void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    static synchronized boolean isRewardedVideoAvailable() {
        return initialized && !rewardedAds.isEmpty();
    }

    static synchronized Placement getPlacement(String name) {
        return name != null ? placements.get(name) : null;
    }

    static synchronized boolean isPlacementCapped(String name) {
        return name != null && cappedPlacements.contains(name);
    }

    static synchronized void showRewardedVideo(String placementName) {
        Ad ad = initialized ? rewardedAds.peekFirst() : null;
        if (ad == null) {
            rewardedShowFailed(new IronSourceError(ERROR_NO_ADS, "Rewarded Video - Show Fail - No ads to show"), null);
            return;
        }
        Placement placement = placementName != null ? placements.get(placementName) : null;
        if (placement == null && !placements.isEmpty()) {
            placement = placements.values().iterator().next();
        }
        if (placement == null) {
            rewardedShowFailed(new IronSourceError(ERROR_NO_PLACEMENT,
                    "Rewarded Video - Show Fail - placement " + placementName + " is not configured"), ad.info);
            return;
        }
        if (cappedPlacements.contains(placement.getPlacementName())) {
            rewardedShowFailed(new IronSourceError(ERROR_PLACEMENT_CAPPED,
                    "Rewarded Video - Show Fail - placement " + placement.getPlacementName() + " is capped"), ad.info);
            return;
        }

        rewardedAds.removeFirst();
        final AdInfo info = ad.info;
        final ImpressionData impression = impression(ad, AD_UNIT_REWARDED_VIDEO, placement.getPlacementName());
        final Placement shownPlacement = placement;
        post(() -> {
            LevelPlayRewardedVideoBaseListener listener = currentRewardedListener();
            if (listener != null) listener.onAdOpened(info);
        });
        deliverImpression(impression);
        post(() -> {
            LevelPlayRewardedVideoBaseListener listener = currentRewardedListener();
            if (listener != null) listener.onAdRewarded(shownPlacement, info);
        });
        post(() -> {
            LevelPlayRewardedVideoBaseListener listener = currentRewardedListener();
            if (listener != null) listener.onAdClosed(info);
        });

        Ad next = rewardedAds.peekFirst();
        if (next != null) {
            loadRewarded(next);
        } else {
            post(() -> {
                LevelPlayRewardedVideoListener listener = currentAutomaticListener();
                if (listener != null) listener.onAdUnavailable();
            });
        }
    }

    static synchronized void loadInterstitial() {
        if (!initialized) {
            interstitialLoadFailed(new IronSourceError(ERROR_NOT_INITIALIZED, "Interstitial - Load Fail - init was not called"));
            return;
        }
        if (loadedInterstitial == null) {
            Ad ad = interstitialAds.pollFirst();
            if (ad == null) {
                interstitialLoadFailed(new IronSourceError(ERROR_NO_ADS, "Interstitial - Load Fail - No ads to show"));
                return;
            }
            ad.info = adInfo(ad, AD_UNIT_INTERSTITIAL);
            loadedInterstitial = ad;
        }
        final AdInfo info = loadedInterstitial.info;
        post(() -> {
            LevelPlayInterstitialListener listener = currentInterstitialListener();
            if (listener != null) listener.onAdReady(info);
        });
    }

    static synchronized boolean isInterstitialReady() {
        return loadedInterstitial != null;
    }

    static synchronized void showInterstitial() {
        final Ad ad = loadedInterstitial;
        if (ad == null) {
            final IronSourceError error = new IronSourceError(ERROR_NO_ADS, "Interstitial - Show Fail - No ads to show");
            post(() -> {
                LevelPlayInterstitialListener listener = currentInterstitialListener();
                if (listener != null) listener.onAdShowFailed(error, null);
            });
            return;
        }
        loadedInterstitial = null;
        final AdInfo info = ad.info;
        final ImpressionData impression = impression(ad, AD_UNIT_INTERSTITIAL, null);
        post(() -> {
            LevelPlayInterstitialListener listener = currentInterstitialListener();
            if (listener != null) listener.onAdOpened(info);
        });
        deliverImpression(impression);
        post(() -> {
            LevelPlayInterstitialListener listener = currentInterstitialListener();
            if (listener != null) listener.onAdShowSucceeded(info);
        });
        post(() -> {
            LevelPlayInterstitialListener listener = currentInterstitialListener();
            if (listener != null) listener.onAdClosed(info);
        });
    }

    // Internals.

    /** The ad becomes the loaded rewarded video and the rewarded listener hears of it. */
    private static void loadRewarded(Ad ad) {
        ad.info = adInfo(ad, AD_UNIT_REWARDED_VIDEO);
        final AdInfo info = ad.info;
        post(() -> {
            LevelPlayRewardedVideoListener automatic;
            LevelPlayRewardedVideoManualListener manual;
            synchronized (IronSourceStandIn.class) {
                automatic = rewardedListener;
                manual = rewardedManualListener;
            }
            if (automatic != null) {
                automatic.onAdAvailable(info);
            } else if (manual != null) {
                manual.onAdReady(info);
            }
        });
    }

    private static void rewardedShowFailed(final IronSourceError error, final AdInfo info) {
        post(() -> {
            LevelPlayRewardedVideoBaseListener listener = currentRewardedListener();
            if (listener != null) listener.onAdShowFailed(error, info);
        });
    }

    private static void interstitialLoadFailed(final IronSourceError error) {
        post(() -> {
            LevelPlayInterstitialListener listener = currentInterstitialListener();
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    private static void deliverImpression(final ImpressionData impression) {
        post(() -> {
            for (ImpressionDataListener listener : impressionListeners) {
                listener.onImpressionSuccess(impression);
            }
        });
    }

    private static synchronized LevelPlayRewardedVideoBaseListener currentRewardedListener() {
        return rewardedListener != null ? rewardedListener : rewardedManualListener;
    }

    private static synchronized LevelPlayRewardedVideoListener currentAutomaticListener() {
        return rewardedListener;
    }

    private static synchronized LevelPlayInterstitialListener currentInterstitialListener() {
        return interstitialListener;
    }

    /** What the mediation reports of the ad once it is loaded: the segment is the one set now. */
    private static AdInfo adInfo(Ad ad, String adUnit) {
        // This stub reports the network name as the instance name and the ad's running number as
        // the instance id; the real mediation reports the network instance's own name and id.
        return new AdInfo(
                ad.auctionId(),
                adUnit,
                Locale.getDefault().getCountry(),
                AB_GROUP,
                segmentName,
                ad.adNetwork,
                ad.adNetwork,
                String.valueOf(ad.number),
                PRECISION_BID,
                ad.encryptedCpm(),
                ad.revenue,
                lifetimeRevenue);
    }

    /** The impression of the ad being shown; its revenue counts into the lifetime revenue. */
    private static ImpressionData impression(Ad ad, String adUnit, String placementName) {
        lifetimeRevenue += ad.revenue;
        return new ImpressionData(
                ad.auctionId(),
                adUnit,
                ad.info.getCountry(),
                AB_GROUP,
                segmentName,
                placementName,
                ad.adNetwork,
                ad.adNetwork,
                String.valueOf(ad.number),
                PRECISION_BID,
                ad.encryptedCpm(),
                ad.revenue,
                lifetimeRevenue);
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** One ad a run made available; info is set when it loads. */
    private static final class Ad {
        final int number;
        final double revenue;
        final String adNetwork;
        AdInfo info;

        Ad(int number, double revenue, String adNetwork) {
            this.number = number;
            this.revenue = revenue;
            this.adNetwork = adNetwork;
        }

        String auctionId() {
            return "auction-" + number;
        }

        /** The network's price payload: the revenue, base64-encoded (not encrypted) here. */
        String encryptedCpm() {
            return Base64.getEncoder().encodeToString(("cpm=" + revenue).getBytes(StandardCharsets.UTF_8));
        }
    }
}
