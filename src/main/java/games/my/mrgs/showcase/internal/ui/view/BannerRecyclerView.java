/*
 * Sizes a RecyclerView so that a banner, whose width is its height times a resource ratio (or
 * divided by it when the view is not wider than tall), fits between edge offsets and, in the
 * taller case, carousel spacing. Each measure pass reads the offset, spacing and ratio from
 * resources, compares the banner size against the given width, and either measures normally or
 * rebuilds the height spec with a smaller height.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

public class BannerRecyclerView extends RecyclerView {

    public BannerRecyclerView(@NonNull final Context context) {
        this(context, null);
    }

    public BannerRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerRecyclerView(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Layout previews skip the resource-based sizing and measure with the given specs.
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final Context context = getContext();
        final int offset = context.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);
        final int spacing = context.getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
        final float maxWidthRatio = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);

        // Shrink the height when the banner at the requested height would not fit the available width.
        if (widthSize > heightSize) {
            // Example: ratio 2, offset 10, width 300, height 200 gives 400 + 20, which is not
            // below 300, so the height becomes (300 - 20) / 2 = 140.
            if ((int) (heightSize * maxWidthRatio) + 2 * offset < widthSize) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                final int heightNew = (int) ((widthSize - 2 * offset) / maxWidthRatio);
                // The new spec keeps the parent's original mode and only replaces the size.
                final int newHeightSpec = MeasureSpec.makeMeasureSpec(heightNew, heightMode);

                setMeasuredDimension(widthSize, heightNew);
                super.onMeasure(widthMeasureSpec, newHeightSpec);
            }
        } else {
            // Here the ratio is applied inversely, and spacing on both sides also counts against
            // the width; the shrink below solves the same sum for the height.
            if ((int) (heightSize / maxWidthRatio) + 2 * offset + 2 * spacing < widthSize) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                final int heightNew = (int) ((widthSize - 2 * offset - 2 * spacing) * maxWidthRatio);
                final int newHeightSpec = MeasureSpec.makeMeasureSpec(heightNew, heightMode);

                setMeasuredDimension(widthSize, heightNew);
                super.onMeasure(widthMeasureSpec, newHeightSpec);
            }
        }
    }
}
