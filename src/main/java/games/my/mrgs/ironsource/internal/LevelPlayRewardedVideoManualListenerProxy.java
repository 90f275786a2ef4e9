/*
 * Wraps an app's LevelPlay rewarded-video manual listener. Each callback is passed on unchanged
 * when a listener was given. A ready ad is also reported to the MRGSIronSource singleton as an
 * MRGSAdInfo snapshot. Only onAdReady adds behaviour; the other callbacks just forward.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.ironsource.MRGSIronSource;

public final class LevelPlayRewardedVideoManualListenerProxy implements LevelPlayRewardedVideoManualListener {
    /**
     * May be null; each callback then skips forwarding, but onAdReady still reports the load to
     * the wrapper.
     */
    private final LevelPlayRewardedVideoManualListener originalListener;

    public LevelPlayRewardedVideoManualListenerProxy(LevelPlayRewardedVideoManualListener originalListener) {
        this.originalListener = originalListener;
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        // The app's listener runs before the wrapper is notified, so an exception thrown there
        // stops the load from being reported.
        if (originalListener != null) originalListener.onAdReady(adInfo);
        // A null adInfo is forwarded to the app but not reported, because MRGSAdInfo reads every
        // field from it.
        if (adInfo != null) {
            MRGSIronSource wrapper = MRGSIronSource.getInstance();
            ((IronSourceWrapper)wrapper).onAdLoaded(new MRGSAdInfo(adInfo));
        }
    }

    @Override
    public void onAdLoadFailed(IronSourceError ironSourceError) {
        if (originalListener != null) originalListener.onAdLoadFailed(ironSourceError);
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        if (originalListener != null) originalListener.onAdOpened(adInfo);
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        if (originalListener != null) originalListener.onAdShowFailed(ironSourceError, adInfo);
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        if (originalListener != null) originalListener.onAdClicked(placement, adInfo);
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        if (originalListener != null) originalListener.onAdRewarded(placement, adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        if (originalListener != null) originalListener.onAdClosed(adInfo);
    }
}
