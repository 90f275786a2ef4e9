/*
 * RecyclerView adapter that always shows three placeholder banners with rounded corners. The
 * banner width is computed once, from the first parent's size and a ratio resource. Every item
 * uses that width and the parent's full height. bitmapWidth and bitmapHeight record the current
 * size for subclasses. The corner and shadow style is chosen by Android version when each item is
 * bound.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.BannerViewHolder;

public class PlaceholderAdapter extends ClickableRecyclerAdapter<BannerViewHolder> {


    private static final int MAX_PLACEHOLDERS = 3;

    private boolean hasInitParentDimensions = false;
    private int maxBannerWidth = 0;

    protected int bitmapWidth;
    protected int bitmapHeight;

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Computed only for the first parent, so later parents of another size reuse the same
        // width. Example with ratio 1.5 and parent height 400: landscape gives 600 and portrait
        // gives 266.
        if (!hasInitParentDimensions) {

            hasInitParentDimensions = true;
            Context context = parent.getContext();
            boolean landscape = parent.getHeight() < parent.getWidth();
            if (landscape) {
                float maxAspect = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
                maxBannerWidth = (int) (parent.getHeight() * maxAspect);
            } else {
                float maxAspect = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
                maxBannerWidth = (int) (parent.getHeight() / maxAspect);
            }
        }

        // The width stays fixed, while the height follows whichever parent creates the holder.
        bitmapWidth = maxBannerWidth;
        bitmapHeight = parent.getHeight();

        BannerViewHolder bvh = new BannerViewHolder(parent);
        bvh.itemView.setLayoutParams(new LinearLayout.LayoutParams(maxBannerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return bvh;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Resources resources = holder.itemView.getContext().getResources();
        float corners = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);
        // From Android P on, a ShadowBitmapDrawable draws the rounded corners. Older versions use
        // view elevation and a pre-rounded background resource instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowBitmapDrawable bitmapDrawable = ShadowBitmapDrawableFactory.create(resources, null, R.drawable.mrgs_banner_placeholder);
            bitmapDrawable.setCornerRadius(corners);
            holder.bannerView.setImageDrawable(bitmapDrawable);
        } else {
            int shadowRadius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
            ViewCompat.setElevation(holder.bannerView, shadowRadius);
            holder.bannerView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
        }
    }

    @Override
    public int getItemCount() {
        // A fixed count that does not depend on any data.
        return MAX_PLACEHOLDERS;
    }
}
