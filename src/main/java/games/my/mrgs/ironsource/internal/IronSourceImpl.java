/*
 * Real IronSource integration behind the wrapper. It turns impression and loaded-ad events into
 * MRGS revenue tracking and, for rewarded video, sets an IronSource segment derived from ad
 * revenue when the remote config allows it. Loaded ads arrive through onAdLoaded from the listener
 * proxies; they are tracked, then saved to Storage and used for segmenting. Impressions come
 * straight from IronSource's impression listener. The last saved rewarded ad is replayed at
 * construction, so the segment is restored without waiting for a new load.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.tracker.Tracker;

import java.util.List;
import java.util.Map;

final class IronSourceImpl extends MRGSIronSource {
    public final Storage storage;
    private IronSourceConfig config;

    IronSourceImpl(Context context, IronSourceConfig config) {
        this.storage = new Storage(context);
        this.config = config;
        // Registered in the constructor, so the instance receives impressions for its whole
        // lifetime.
        IronSource.addImpressionDataListener(this::onImpressionSuccess);

        MRGSAdInfo rewardedAd = storage.readRewardedAd();
        if (rewardedAd != null) {
            // Passes false because the ad was just read from storage, so writing it back is not
            // needed.
            updateSegment(rewardedAd, false);
        }
    }

    private void onImpressionSuccess(ImpressionData data) {
        if (data == null) {
            MRGSLog.d("MRGSIronSource#onImpressionSuccess skipped, cause data is null.");
            return;
        }

        // Impressions without revenue are dropped before tracking, so neither the revenue nor the
        // ad-open notice is reported for them.
        if (data.getRevenue() == null) {
            MRGSLog.d("MRGSIronSource#onImpressionSuccess skipped, cause Impression data doesn't have revenue.");
            return;
        }

        String publisher = data.getAdNetwork();
        double revenue = data.getRevenue();
        Map<String, String> customParams = IronSourceUtils.toMap(data);

        Tracker.getInstance().trackAdRevenue(
                publisher,
                "IronSource",
                "USD",
                revenue,
                customParams
        );

        ((MRGServiceImpl)MRGService.getInstance()).onAdOpen(data.getAdUnit());

        MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class).impressionReceived();
    }

    void setConfig(IronSourceConfig config) {
        this.config = config;

        // The diagnostic flag is set only when the new config enables segments. A later config
        // that disables them does not clear it.
        if (config != null && config.isSegmentEnabled()) {
            MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class).segmentsReportingEnabled();
        }
    }

    void onAdLoaded(MRGSAdInfo adInfo) {
        // Tracking runs first and catches its own errors, so a tracking failure never blocks the
        // segment update.
        trackLoadedAd(adInfo);
        updateSegment(adInfo, true);
    }

    private void updateSegment(MRGSAdInfo adInfo, boolean shouldSave) {
        if (config == null || !config.isSegmentEnabled()) {
            MRGSLog.d("MRGSIronSource, update segment skipped, cause: disabled by remote config.");
            return;
        }

        if (!IronSourceUtils.isRewardedVideo(adInfo)) {
            MRGSLog.d("MRGSIronSource, update segment skipped, cause: is not rewarded video.");
            return;
        }

        // Only ads that pass the config and rewarded-video checks are saved, so storage holds the
        // latest such ad.
        if (shouldSave) {
            storage.writeRewardedAd(adInfo);
        }

        double revenue = adInfo.getRevenue();

        List<IronSourceConfig.Segment> segments = config.getSegments();
        IronSourceSegment segment = new IronSourceSegment();

        // When ranges are configured, the first matching range names the segment; a revenue of 7.0
        // outside every range gives "UNDEFINED". With no ranges, the raw revenue is sent as the
        // custom playerecpm value, for example "0.25".
        if (!segments.isEmpty()) {
            IronSourceConfig.Segment suitableSegment = IronSourceUtils.findSuitableSegment(revenue, segments);
            final String segmentName;
            if (suitableSegment != null) {
                segmentName = suitableSegment.name;
            } else {
                segmentName = "UNDEFINED";
            }

            segment.setSegmentName(segmentName);
        } else {
            segment.setCustom("playerecpm", String.valueOf(revenue));
        }

        IronSource.setSegment(segment);
    }

    private void trackLoadedAd(MRGSAdInfo adInfo) {
        try {
            String publisher = adInfo.getAdNetwork();
            double revenue = adInfo.getRevenue();
            Map<String, String> customParams = IronSourceUtils.toMap(adInfo);

            Tracker.getInstance().trackAdEvent(
                    "mrgs_ad_loaded_revenue_event",
                    publisher,
                    "IronSource",
                    "USD",
                    revenue,
                    customParams
            );

            ((MRGServiceImpl)MRGService.getInstance()).onAdLoaded(revenue, "USD", adInfo.getAdUnit());

            MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class).loadedAdReceived();
        } catch (Throwable t) {
            MRGSLog.error("MRGSIronSource#onAdLoad failed, cause: " + t);
        }
    }
}
