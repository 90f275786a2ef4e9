/*
 * Rewarded video counterpart of the interstitial proxy. It relays every callback to the app's
 * listener when present and reports available ads to MRGS, where they are tracked and, if they
 * pass the rewarded-video and config checks, can update the revenue segment.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.ironsource.MRGSIronSource;

public final class LevelPlayRewardedVideoListenerProxy implements LevelPlayRewardedVideoListener {
    /**
     * Null is allowed; the proxy then forwards nothing and only reports available ads to MRGS.
     */
    private final LevelPlayRewardedVideoListener originalListener;

    public LevelPlayRewardedVideoListenerProxy(LevelPlayRewardedVideoListener originalListener) {
        this.originalListener = originalListener;
    }


    @Override
    public void onAdAvailable(AdInfo adInfo) {
        if (originalListener != null) {
            // The app's listener runs first, then MRGS receives the ad.
            originalListener.onAdAvailable(adInfo);
        }

        // onAdAvailable is the only callback that reaches MRGS. Unavailable, show, click, reward
        // and close events are only forwarded to the app.
        if (adInfo != null) {
            ((IronSourceWrapper) MRGSIronSource.getInstance()).onAdLoaded(new MRGSAdInfo(adInfo));
        }
    }

    @Override
    public void onAdUnavailable() {
        if (originalListener != null) {
            originalListener.onAdUnavailable();
        }
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdOpened(adInfo);
        }
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdShowFailed(ironSourceError, adInfo);
        }
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClicked(placement, adInfo);
        }
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdRewarded(placement, adInfo);
        }
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClosed(adInfo);
        }
    }
}
