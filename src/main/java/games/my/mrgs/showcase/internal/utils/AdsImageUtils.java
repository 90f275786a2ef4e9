/*
 * Picks which pre-rendered size of a campaign image to use and builds the cache paths for it.
 * calculateImageResolution maps the quality and the longer side of the app window to one of four
 * widths or to 0. getSuitableImage turns that width into the matching URL and hash from the
 * Campaign, and getImageName, getImageFile and isValid build on its result, so all of them agree
 * on the same size.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.SuitableImage;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;

public class AdsImageUtils {

    private static final String TAG = "AdsImageUtils";
    /**
     * Widths of the image variants a Campaign offers; calculateImageResolution returns one of
     * these or 0.
     */
    private static final int IMAGE_RESOLUTION_800 = 800;
    private static final int IMAGE_RESOLUTION_1200 = 1200;
    private static final int IMAGE_RESOLUTION_1920 = 1920;
    private static final int IMAGE_RESOLUTION_2400 = 2400;
    private static final String CACHE_DIR = "showcase";

    /**
     * Only builds the path to a "showcase" folder under the app cache directory; it does not
     * create the folder.
     */
    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    /**
     * Maps the computed width to that variant's URL and hash; the resolution is stored with them
     * so file names differ between sizes.
     */
    public static SuitableImage getSuitableImage(Campaign item, AdsImageUtils.QUALITY quality) {
        int resultResolution = calculateImageResolution(MRGSDevice.getInstance(), quality);
        SuitableImage suitableImage = null;
        switch (resultResolution) {
            case IMAGE_RESOLUTION_2400:
                suitableImage = new SuitableImage(item.getImageUrl2400(), item.getImageFileHash2400(), resultResolution);
                break;
            case IMAGE_RESOLUTION_1920:
                suitableImage = new SuitableImage(item.getImageUrl1920(), item.getImageFileHash1920(), resultResolution);
                break;
            case IMAGE_RESOLUTION_1200:
                suitableImage = new SuitableImage(item.getImageUrl1200(), item.getImageFileHash1200(), resultResolution);
                break;
            case IMAGE_RESOLUTION_800:
                suitableImage = new SuitableImage(item.getImageUrl800(), item.getImageFileHash800(), resultResolution);
                break;
        }
        // Only reached when the width is 0, that is a HIGH request on a window whose longer side
        // is under 800; the campaign's default image is used then.
        if (suitableImage == null) {
            suitableImage = new SuitableImage(item.getImageUrl(), item.getImageHash(), resultResolution);
        }

        MRGSLog.vp(TAG + "getSuitableImagePath for " + "resolution: " + resultResolution + " file: " + suitableImage.url + " hash: " + suitableImage.hash);
        return suitableImage;
    }

    public static int getTitleImageWidth() {
        return calculateImageResolution(MRGSDevice.getInstance(), QUALITY.HIGH);
    }

    /**
     * LOW always gives 800. HIGH takes the largest threshold not above the longer side. Example: a
     * 1080 x 2340 window gives 2340, which passes 1200 and 1920 but not 2400, so the result is
     * 1920; a side of 900 keeps the starting value 800.
     */
    private static int calculateImageResolution(MRGSDevice mrgsDevice, AdsImageUtils.QUALITY quality) {
        int resultResolution = IMAGE_RESOLUTION_800;
        if (quality == QUALITY.HIGH) {
            // Using the larger of width and height makes the choice the same in portrait and
            // landscape.
            final int screenWidth = Math.max(mrgsDevice.getApplicationWidth(), mrgsDevice.getApplicationHeight());
            // выбор разрешения осуществляется в пределах
            // ширины приложения
            if (screenWidth < IMAGE_RESOLUTION_800) {
                // 0 matches no case in getSuitableImage's switch and selects the default image.
                resultResolution = 0;
            }
            if (screenWidth >= IMAGE_RESOLUTION_1200) {
                resultResolution = IMAGE_RESOLUTION_1200;
            }
            if (screenWidth >= IMAGE_RESOLUTION_1920) {
                resultResolution = IMAGE_RESOLUTION_1920;
            }
            if (screenWidth >= IMAGE_RESOLUTION_2400) {
                resultResolution = IMAGE_RESOLUTION_2400;
            }
        }

        return resultResolution;
    }

    /**
     * Returns null when the chosen URL is empty or its file name has no type, which isValid treats
     * as unusable.
     */
    @Nullable
    public static String getImageName(Campaign item, AdsImageUtils.QUALITY quality) {
        final SuitableImage suitableImage = getSuitableImage(item, quality);
        String name = null;
        if (!MRGSStringUtils.isEmpty(suitableImage.url)) {
            final String[] parts = suitableImage.url.split("/");
            // The last path segment must contain a dot, or no name is built.
            final String[] fileNames = parts[parts.length - 1].split("\\.");
            if (fileNames.length < 2) return null;
            final String imageId = fileNames[0];
            final String imageType = fileNames[1];
            // Splitting on dots keeps only the first two pieces: ".../abc.png" at 1920 becomes
            // "abc-1920.png", and "a.b.png" becomes "a-1920.b".
            name = String.format("%s-%s.%s", imageId, suitableImage.resolution, imageType);
        }

        return name;
    }

    /**
     * One folder per campaign id under the given cache directory, the same folder getImageFile
     * uses.
     */
    public static String getCampaignFolder(Campaign item, File cacheDir) {
        final File rootFolder = new File(cacheDir, item.getId());
        return rootFolder.getAbsolutePath();
    }

    /**
     * Path is cacheDir/campaignId/imageName; null whenever getImageName returns null, and nothing
     * is created on disk.
     */
    @Nullable
    public static File getImageFile(Campaign item, File cacheDir, QUALITY quality) {
        final File rootFolder = new File(cacheDir, item.getId());
        final String imageName = getImageName(item, quality);
        if (imageName == null) return null;
        return new File(rootFolder, imageName);
    }

    /**
     * LOW always selects the 800 variant; HIGH selects by window size.
     */
    public enum QUALITY {
        LOW, HIGH
    }

    /**
     * True when a usable file name can be built for this quality, so a missing URL or a name
     * without a dot makes the campaign invalid.
     */
    public static boolean isValid(Campaign campaign, QUALITY quality) {
        return !MRGSStringUtils.isEmpty(getImageName(campaign, quality));
    }
}
