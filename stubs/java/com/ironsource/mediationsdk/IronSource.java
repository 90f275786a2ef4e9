// Stand-in for the IronSource SDK: the mediation's entry point; IronSourceStandIn is the network behind it.
package com.ironsource.mediationsdk;

import android.content.Context;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

public class IronSource {

    private IronSource() {}

    /** Starts the mediation for the app key; ads load from then on. */
    public static void init(Context context, String appKey) {
        // This stub never uses the context; the real SDK needs it to start the mediation.
        IronSourceStandIn.init(appKey);
    }

    /** Sets the rewarded-video listener (replacing a manual one). */
    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        IronSourceStandIn.setRewardedListener(listener);
    }

    /** Sets a manual-load rewarded-video listener (replacing the other one). */
    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        IronSourceStandIn.setRewardedManualListener(listener);
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        IronSourceStandIn.setInterstitialListener(listener);
    }

    /** Adds a listener told of every impression; adding the same one twice has no effect. */
    public static void addImpressionDataListener(ImpressionDataListener listener) {
        IronSourceStandIn.addImpressionListener(listener);
    }

    public static boolean isRewardedVideoAvailable() {
        return IronSourceStandIn.isRewardedVideoAvailable();
    }

    /** Shows the loaded rewarded video for the placement (the default one if the name is unknown). */
    public static void showRewardedVideo(String placementName) {
        IronSourceStandIn.showRewardedVideo(placementName);
    }

    /** The configured placement of that name, null if there is none. */
    public static Placement getRewardedVideoPlacementInfo(String placementName) {
        return IronSourceStandIn.getPlacement(placementName);
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return IronSourceStandIn.isPlacementCapped(placementName);
    }

    public static void loadInterstitial() {
        IronSourceStandIn.loadInterstitial();
    }

    public static boolean isInterstitialReady() {
        return IronSourceStandIn.isInterstitialReady();
    }

    public static void showInterstitial() {
        IronSourceStandIn.showInterstitial();
    }

    public static void setSegment(IronSourceSegment segment) {
        IronSourceStandIn.setSegment(segment);
    }

    public static void setMetaData(String key, String value) {
        IronSourceStandIn.setMetaData(key, value);
    }
}
