/*
 * Measures image files from their headers, picks a subsampling factor and decodes or rescales
 * bitmaps. The usual path is getBitmapSize, then loadScaledBitmapFromFilePath with that size and a
 * target size; getScaleFactor turns the two sizes into the decoder's sample size. Decode failures
 * and out-of-memory come back as null.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import games.my.mrgs.MRGSLog;

/**
 * Bitmap measuring, decoding and scaling helpers.
 */
public final class MRGSImageUtils {

    private MRGSImageUtils() {
    }

    /**
     * Reads only the image header. An unreadable or missing file gives an empty rect.
     */
    public static Rect getBitmapSize(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled in and no pixel memory is
        // allocated, so this is cheap even for large files.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A failed header decode leaves the out sizes non-positive, which is mapped to an empty
        // rect.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Rect();
        }
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * How many times the source is larger than the target, taken on the side that is closer to
     * its target, so subsampling by the truncated factor keeps both sides at least target size.
     */
    public static float getScaleFactor(int width, int height, int targetWidth, int targetHeight) {
        final float widthFactor = (float) width / targetWidth;
        final float heightFactor = (float) height / targetHeight;
        // For example, 4000x3000 towards 1000x1000 gives factors 4 and 3; taking 3 keeps the
        // height at 1000 while the width stays above target at about 1333.
        return Math.min(widthFactor, heightFactor);
    }

    /**
     * Decodes the file subsampled by the scale factor from its size to the requested size.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap loadScaledBitmapFromFilePath(String path, int width, int height,
                                                      int requestedWidth, int requestedHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A source smaller than the target gives a factor below 1, such as 500x400 to 1000x1000
        // giving 0.4; the cast truncates it to 0, and max raises it to 1, meaning no subsampling.
        // The width and height arguments are expected to be the file's real size, normally taken
        // from getBitmapSize.
        options.inSampleSize = Math.max(1, (int) getScaleFactor(width, height, requestedWidth, requestedHeight));
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            MRGSLog.error("MRGSImageUtils out of memory decoding " + path);
            return null;
        }
    }

    /**
     * Scales to exactly the given size with filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Both sizes are applied exactly, so a target with a different aspect ratio stretches the
        // image.
        return scaleBitmap(bitmap, width, height, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
