/*
 * Interstitial listener that IronSource calls in place of the app's listener. Each callback is
 * passed on to the app's listener when one was given, and a ready ad is also reported to MRGS as a
 * loaded ad for tracking.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import games.my.mrgs.ironsource.MRGSIronSource;

public final class LevelPlayInterstitialListenerProxy implements LevelPlayInterstitialListener {
    /**
     * May be null; the proxy then forwards nothing but still reports ready ads.
     */
    private final LevelPlayInterstitialListener originalListener;

    public LevelPlayInterstitialListenerProxy(LevelPlayInterstitialListener originalListener) {
        this.originalListener = originalListener;
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        if (originalListener != null) {
            // The app sees the ready ad before MRGS tracking runs.
            originalListener.onAdReady(adInfo);
        }

        // A null adInfo is not reported, since MRGSAdInfo is built from it. The segment update
        // only runs for rewarded-video ads, so for most interstitials this leads to tracking
        // alone.
        if (adInfo != null) {
            ((IronSourceWrapper) MRGSIronSource.getInstance()).onAdLoaded(new MRGSAdInfo(adInfo));
        }
    }

    @Override
    public void onAdLoadFailed(IronSourceError ironSourceError) {
        if (originalListener != null) {
            originalListener.onAdLoadFailed(ironSourceError);
        }
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdOpened(adInfo);
        }
    }

    @Override
    public void onAdShowSucceeded(AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdShowSucceeded(adInfo);
        }
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdShowFailed(ironSourceError, adInfo);
        }
    }

    @Override
    public void onAdClicked(AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClicked(adInfo);
        }
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        if (originalListener != null) {
            originalListener.onAdClosed(adInfo);
        }
    }
}
