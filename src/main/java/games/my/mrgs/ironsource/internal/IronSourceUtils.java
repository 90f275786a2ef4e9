/*
 * Conversion and matching helpers for the IronSource integration. They flatten impression and
 * loaded-ad data into string maps for the tracker, decide whether an ad is rewarded video, and
 * pick the revenue segment. They also feed ad info given as JSON text into the same loaded-ad path
 * the listener proxies use.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.impressionData.ImpressionData;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class IronSourceUtils {
    /**
     * Keys shared by both toMap overloads, so impression and loaded-ad events report these fields
     * under the same names.
     */
    private static final String KEY_AB = "ab";
    private static final String KEY_PRECISION = "precision";
    private static final String KEY_AUCTION_ID = "auction_id";
    private static final String KEY_SEGMENT_NAME = "segment_name";
    private static final String KEY_LIFETIME_REVENUE = "lifetime_revenue";

    private static final String REWARDED_VIDEO = "rewarded_video";

    private IronSourceUtils() {
    }

    /**
     * Only the impression map carries a placement entry; the loaded-ad map has none.
     */
    public static Map<String, String> toMap(ImpressionData data) {
        Map<String, String> map = new HashMap<>();
        MapUtils.putOpt(map, "country", data.getCountry());
        MapUtils.putOpt(map, "ad_unit", data.getInstanceId());
        MapUtils.putOpt(map, "ad_type", data.getAdUnit());
        MapUtils.putOpt(map, "placement", data.getPlacement());
        MapUtils.putOpt(map, "ecpm_payload", data.getEncryptedCPM());
        MapUtils.putOpt(map, "ad_unit_name", data.getInstanceName());
        MapUtils.putOpt(map, KEY_SEGMENT_NAME, data.getSegmentName());
        MapUtils.putOpt(map, KEY_AB, data.getAb());
        MapUtils.putOpt(map, KEY_AUCTION_ID, data.getAuctionId());
        MapUtils.putOpt(map, KEY_PRECISION, data.getPrecision());

        Double lifetimeRevenue = data.getLifetimeRevenue();
        // Lifetime revenue is a boxed Double here and is added only when present.
        if (lifetimeRevenue != null) {
            MapUtils.putOpt(map, KEY_LIFETIME_REVENUE, String.valueOf(lifetimeRevenue));
        }

        return map;
    }

    public static Map<String, String> toMap(MRGSAdInfo adInfo) {
        Map<String, String> map = new HashMap<>();
        MapUtils.putOpt(map, "country", adInfo.getCountry());
        MapUtils.putOpt(map, "ad_unit", adInfo.getInstanceId());
        MapUtils.putOpt(map, "ad_type", adInfo.getAdUnit());
        MapUtils.putOpt(map, "ecpm_payload", adInfo.getEncryptedCPM());
        MapUtils.putOpt(map, "ad_unit_name", adInfo.getInstanceName());
        MapUtils.putOpt(map, KEY_SEGMENT_NAME, adInfo.getSegmentName());
        MapUtils.putOpt(map, KEY_AB, adInfo.getAb());
        MapUtils.putOpt(map, KEY_AUCTION_ID, adInfo.getAuctionId());
        MapUtils.putOpt(map, KEY_PRECISION, adInfo.getPrecision());
        MapUtils.putOpt(map, KEY_LIFETIME_REVENUE, String.valueOf(adInfo.getLifetimeRevenue()));
        return map;
    }

    /**
     * Parses the JSON string into MRGSAdInfo and routes it through the wrapper to the
     * implementation. Bad JSON or any other failure is logged and not rethrown.
     */
    public static void onAdLoaded(String adInfo) {
        try {
            MRGSAdInfo mrgsAdInfo = new MRGSAdInfo(new JSONObject(adInfo));
            ((IronSourceWrapper)MRGSIronSource.getInstance()).onAdLoaded(mrgsAdInfo);
        } catch (Throwable t) {
            MRGSLog.error("MRGSIronSourceUnity#onAdLoad failed, cause: " + t);

        }
    }

    public static boolean isRewardedVideo(MRGSAdInfo adInfo) {
        // Calling equals on the constant means a null ad unit gives false instead of throwing.
        return REWARDED_VIDEO.equals(adInfo.getAdUnit());
    }

    /**
     * Find suitable segment by revenue and segments list parameters
     */
    public static IronSourceConfig.Segment findSuitableSegment(double revenue, List<IronSourceConfig.Segment> segments) {
        IronSourceConfig.Segment suitableSegment = null;
        for (IronSourceConfig.Segment segment : segments) {
            // Both bounds are inclusive and the first match wins. With ranges [0,1] and [1,5], a
            // revenue of 1.0 picks the first range; null means no range fits.
            if (revenue >= segment.minRevenue && revenue <= segment.maxRevenue) {
                suitableSegment = segment;
                break;
            }
        }

        return suitableSegment;
    }
}
