/*
 * The constructor fixes the bitmap, the shadow and both paints. onBoundsChange then recomputes the
 * content rectangle and, from it, the shader matrix, so the bitmap follows every resize. draw only
 * paints what those steps prepared, and the corner radius is the one style value that can change
 * later.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws a bitmap cropped to the centre of a rounded rectangle, with a drop shadow around it. The
 * rectangle is the bounds less the shadow radius on each side, so the shadow stays inside the
 * bounds. Shadows of shapes are drawn by hardware acceleration only from Android P, which is
 * where callers use this drawable. It has no intrinsic size: an image view gives it its own.
 */
public class ShadowBitmapDrawable extends Drawable {

    @Nullable
    private final Bitmap bitmap;
    private final float shadowRadius;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private final RectF contentRect = new RectF();
    private float cornerRadius = 0f;

    /**
     * Package-private, so banners are made through ShadowBitmapDrawableFactory. A negative shadow
     * radius is clamped to 0, which turns the shadow off.
     */
    ShadowBitmapDrawable(@Nullable Bitmap bitmap, float shadowRadius, int shadowColor) {
        this.bitmap = bitmap;
        this.shadowRadius = Math.max(0f, shadowRadius);

        // The shadow layer needs a filled shape to cast from. The white rectangle is covered by
        // the bitmap drawn over it in the same shape.
        shadowPaint.setColor(Color.WHITE);
        if (this.shadowRadius > 0f) {
            // Offset down by half the radius, so the shadow falls below the banner.
            shadowPaint.setShadowLayer(this.shadowRadius, 0f, this.shadowRadius / 2f, shadowColor);
        }
        if (bitmap != null) {
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    public void setCornerRadius(float cornerRadius) {
        // Equal values skip invalidateSelf, so repeated calls with the same radius cause no
        // redraw.
        if (this.cornerRadius != cornerRadius) {
            this.cornerRadius = cornerRadius;
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        contentRect.set(bounds);
        contentRect.inset(shadowRadius, shadowRadius);
        // When the bounds are smaller than twice the shadow radius, the inset turns negative and
        // the full bounds are used instead. For example, 20x20 bounds with radius 12 would give a
        // width of 20 - 24 = -4.
        if (contentRect.width() < 0f || contentRect.height() < 0f) {
            contentRect.set(bounds);
        }
        // The matrix depends on the content rectangle, so it must be recomputed after every bounds
        // change.
        updateShaderMatrix();
    }

    /**
     * Scales the bitmap to cover the content rectangle and centres it, cutting off what sticks
     * out.
     */
    private void updateShaderMatrix() {
        if (bitmap == null || bitmapPaint.getShader() == null) return;
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        shaderMatrix.reset();
        // A zero-sized bitmap leaves the identity matrix, which avoids dividing by zero.
        if (bitmapWidth > 0f && bitmapHeight > 0f) {
            // Cover scale: the larger ratio makes both sides reach the rectangle. For a 200x100
            // bitmap in a 100x100 rectangle, max(0.5, 1) = 1 and dx = left + (100 - 200) / 2 =
            // left - 50, so 50 pixels are cut on each side.
            float scale = Math.max(contentRect.width() / bitmapWidth, contentRect.height() / bitmapHeight);
            float dx = contentRect.left + (contentRect.width() - bitmapWidth * scale) / 2f;
            float dy = contentRect.top + (contentRect.height() - bitmapHeight * scale) / 2f;
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(dx, dy);
        }
        bitmapPaint.getShader().setLocalMatrix(shaderMatrix);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Nothing is drawn before bounds are set or while they are empty.
        if (contentRect.isEmpty()) return;
        if (shadowRadius > 0f) {
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, shadowPaint);
        }
        if (bitmap != null) {
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, bitmapPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        shadowPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Only the bitmap is filtered; the shadow keeps its colour.
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, since the shadow and the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
