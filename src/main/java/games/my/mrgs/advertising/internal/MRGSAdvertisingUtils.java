/*
 * Maps ad campaigns to file names and cache locations under a `piligrim` folder in the app cache
 * directory. Each campaign gets its own folder named by `getUniqueId`, and campaigns with a bid id
 * get an `-adtech` suffix that `removeAllDspAds` later matches to delete those folders. Local file
 * names are the last segment of the campaign's URLs, with the image chosen by the app's larger
 * dimension. `isValid` accepts a campaign only when a file name can be derived for its type.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.util.Patterns;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

public class MRGSAdvertisingUtils {
    private static final String CACHE_DIR = "piligrim";
    private static final String PLAYABLE_INDEX_FILE = "index.html";
    private static final String PLAYABLE_BACKGROUND_FILE = "mrgs_background.png";
    private static final String SUFFIX_AD_TECH = "-adtech";

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    public static String getUniqueId(MRGSAdvertisingCampaign campaign) {
        String id = campaign.getId();
        String bidId = campaign.getBidId();

        // Example: id "42" with bid id "7" gives "42.7-adtech"; with an empty bid id the result is
        // just "42".
        return MRGSStringUtils.isNotEmpty(bidId) ? String.format("%s.%s%s", id, bidId, SUFFIX_AD_TECH) : id;
    }

    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int width, int height) {
        // The larger side decides, so 1280×720 and 720×1280 both give 1280.
        int size = Math.max(width, height);
        MRGSPair<String, String> result = null;

        // Checks run in ascending order and each later match overwrites the result, so the largest
        // available tier not above the size wins; the 800 image is taken at any size. For size
        // 1280 with 800, 1200 and 1920 URLs present, the 1200 pair is returned.
        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800())) {
            result = new MRGSPair<>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        }
        if (size >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            result = new MRGSPair<>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }
        if (size >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            result = new MRGSPair<>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }
        if (size >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            result = new MRGSPair<>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }

        // Falls back to the generic image URL and hash when no sized URL exists; these may
        // themselves be empty.
        if (result == null) {
            result = new MRGSPair<>(campaign.getImageUrl(), campaign.getImageHash());
        }

        MRGSLog.d("MRGSAdvertisingUtils.getSuitableImagePath" +
                " for width: " + size +
                " file: " + result.first +
                " hash: " + result.second);
        return result;
    }

    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        MRGSPair<String, String> image = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
        if (!MRGSStringUtils.isEmpty(image.first)) {
            // The last path segment becomes the file name; a URL ending in `/img/banner.png`
            // yields `banner.png`, and any query string stays in the name.
            String[] urlParts = image.first.split("/");
            return urlParts[urlParts.length - 1];
        }
        return null;
    }

    public static String getVideoFileName(MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            String[] urlParts = campaign.getVideoUrl().split("/");
            return urlParts[urlParts.length - 1];
        }
        return null;
    }

    public static File getCampaignDir(File cacheDir, MRGSAdvertisingCampaign campaign) {
        return new File(cacheDir, getUniqueId(campaign));
    }

    public static String getImageLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        File campaignCache = getCampaignDir(cacheDir, campaign);
        String fileName = getImageFileName(campaign, MRGSDevice.getInstance());
        return fileName == null ? null : new File(campaignCache, fileName).getAbsolutePath();
    }

    public static String getVideoLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        File campaignCache = getCampaignDir(cacheDir, campaign);
        String fileName = getVideoFileName(campaign);
        return fileName == null ? null : new File(campaignCache, fileName).getAbsolutePath();
    }

    public static boolean validateLink(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static String getPlayableCompressedFileName(MRGSAdvertisingCampaign campaign) {
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            String[] urlParts = campaign.getPlayableUrl().split("/");
            return urlParts[urlParts.length - 1];
        }
        return null;
    }

    public static String getPlayableAdsBackground(File cacheDir, MRGSAdvertisingCampaign campaign) {
        File campaignCache = getCampaignDir(cacheDir, campaign);
        File image = new File(campaignCache, PLAYABLE_BACKGROUND_FILE);

        // Null when the background image has not been stored in the campaign folder.
        return image.exists() ? image.getAbsolutePath() : null;
    }

    public static String getPlayableAdsLocalFilePath(File cacheDir, MRGSAdvertisingCampaign campaign) {
        File campaignCache = getCampaignDir(cacheDir, campaign);
        // Returned whether or not `index.html` exists yet.
        return new File(campaignCache, PLAYABLE_INDEX_FILE).getAbsolutePath();
    }

    public static boolean isValid(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        // A campaign is valid only if a file name can be derived for its own type; other types are
        // always invalid.
        switch (campaign.getType()) {
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));

            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, device));

            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressedFileName(campaign));

            default:
                return false;
        }
    }

    public static void removeAllDspAds(Context context) {
        // Runs on a background thread and deletes only directories whose names contain `-adtech`;
        // other campaign folders and plain files stay.
        MRGSThreadUtil.invokeInBackground(() -> {
            File cacheDir = getCacheDir(context);
            if (!cacheDir.exists()) {
                return;
            }

            File[] files = cacheDir.listFiles();
            // `listFiles` returns null when the path is not a directory or cannot be read.
            if (files == null) return;
            for (File file : files) {
                if (file != null && file.isDirectory() && file.getName().contains(SUFFIX_AD_TECH)) {
                    MRGSFileManager.deleteDirectory(file);
                }
            }
        });
    }
}
