/*
 * Immutable pair of a bitmap and its quality returned by DataSource.getBitmap. The shared default
 * instance has both fields null, which means nothing is loaded yet.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import games.my.mrgs.showcase.internal.utils.AdsImageUtils.QUALITY;

class Image {
    private static final Image DEFAULT_IMAGE = new Image(null, null);

    final Bitmap bitmap;
    final QUALITY quality;

    private Image(Bitmap bitmap, QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    public static Image defaultImage() {
        return DEFAULT_IMAGE;
    }
    public static Image newImage(Bitmap bitmap, QUALITY quality) {
        return new Image(bitmap, quality);
    }
}
