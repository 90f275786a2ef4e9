/*
 * Turns a banner bitmap into a ShadowBitmapDrawable with the showcase's shadow radius and colour.
 * When there is no bitmap, a placeholder drawable is rasterized instead, so loaded and placeholder
 * banners look alike.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.utils.UiUtils;

/**
 * Makes banner drawables with the showcase's shadow (radius mrgs_showcase_banner_shadow_radius).
 */
public final class ShadowBitmapDrawableFactory {

    private static final int SHADOW_COLOR = 0x66000000;
    /**
     * Size a placeholder without its own size (a shape) is drawn at before it is scaled.
     */
    private static final int PLACEHOLDER_SIZE = 256;

    private ShadowBitmapDrawableFactory() {
    }

    /**
     * @param bitmap        the banner image, or null to show the placeholder
     * @param placeholderId the drawable shown while there is no image
     */
    @NonNull
    public static ShadowBitmapDrawable create(@NonNull Resources resources, @Nullable Bitmap bitmap,
                                              @DrawableRes int placeholderId) {
        // The placeholder can be null too, in which case the drawable shows only the white
        // shadowed rectangle.
        Bitmap source = bitmap != null ? bitmap : placeholder(resources, placeholderId);
        // The dimension is converted to whole pixels before it becomes the shadow radius.
        float shadowRadius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
        return new ShadowBitmapDrawable(source, shadowRadius, SHADOW_COLOR);
    }

    @Nullable
    private static Bitmap placeholder(@NonNull Resources resources, @DrawableRes int placeholderId) {
        try {
            Drawable drawable = ResourcesCompat.getDrawable(resources, placeholderId, null);
            if (drawable == null) return null;
            // A bitmap resource is used as-is, without drawing it again.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Shapes and other drawables with no intrinsic size report -1, so they are rendered at
            // PLACEHOLDER_SIZE; a shape, for example, gives a 256x256 bitmap.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : PLACEHOLDER_SIZE;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : PLACEHOLDER_SIZE;
            return UiUtils.getBitmap(resources, placeholderId, width, height);
        } catch (Resources.NotFoundException e) {
            // A missing resource is logged and yields null, so banner creation still succeeds.
            MRGSLog.error("ShadowBitmapDrawableFactory: placeholder not found", e);
            return null;
        }
    }
}
