/*
 * Binds DataSource campaigns to BannerViewHolder items. At each bind the adapter asks the
 * DataSource for a bitmap sized to the banner and draws it with rounded corners. It listens to the
 * DataSource through SourceUpdateListener, rebinding changed items and reloading everything after
 * a drop. The banner width is fixed from the first parent seen, and onStart and onStop pass the
 * host's lifecycle on to the DataSource.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.BannerViewHolder;

/**
 * Shows the campaigns of a DataSource as banners sized like the placeholders. A banner whose
 * image is not ready, or failed to load, shows the placeholder; the DataSource tells when an
 * image arrives and when a campaign is dropped. In debug mode each banner shows the quality and
 * size of its image.
 */
public class CampaignAdapter extends ClickableRecyclerAdapter<BannerViewHolder>
        implements DataSource.SourceUpdateListener {

    private static final String TAG = CampaignAdapter.class.getSimpleName();

    private final Context context;
    private final DataSource dataSource;
    private final boolean isDebugModeEnabled;

    /**
     * Set on the first onCreateViewHolder; later parents of other sizes keep the first width.
     */
    private boolean hasInitParentDimensions = false;
    private int maxBannerWidth = 0;
    /**
     * The size asked of the DataSource at each bind: the banner width by the current parent
     * height.
     */
    private int bitmapWidth;
    private int bitmapHeight;

    public CampaignAdapter(@NonNull Context context, @NonNull DataSource dataSource, boolean isDebugModeEnabled) {
        this.context = context;
        this.dataSource = dataSource;
        this.isDebugModeEnabled = isDebugModeEnabled;
        // The adapter registers itself at construction, so the DataSource's callbacks land in
        // onItemChanged, onProgress and onItemFailed.
        dataSource.setDelegate(this);
    }

    /**
     * Banner width comes from the first parent's height and the max width ratio, as in
     * PlaceholderAdapter.
     */
    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (!hasInitParentDimensions) {
            hasInitParentDimensions = true;
            float maxAspect = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
            boolean landscape = parent.getHeight() < parent.getWidth();
            // Example with a ratio of 1.5: a 1000x400 landscape parent gives banners 400 * 1.5 =
            // 600 wide, and a 400x1000 portrait parent gives 1000 / 1.5 = 666 after truncation.
            maxBannerWidth = landscape ? (int) (parent.getHeight() * maxAspect) : (int) (parent.getHeight() / maxAspect);
        }

        bitmapWidth = maxBannerWidth;
        // Unlike the width, the height follows the parent of the latest holder created.
        bitmapHeight = parent.getHeight();

        BannerViewHolder holder = new BannerViewHolder(parent);
        // Every item gets the fixed width and fills the parent's height.
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(maxBannerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return holder;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The result is used without a null check, so getBitmap must return an Image; its bitmap
        // may be null when the image is not ready or failed.
        Image image = dataSource.getBitmap(bitmapWidth, bitmapHeight, position);
        Resources resources = context.getResources();
        float corners = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);

        // From API 28 one ShadowBitmapDrawable takes both the bitmap and the placeholder resource;
        // earlier versions use view elevation for the shadow and a rounded placeholder background
        // under a RoundedBitmapDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(resources, image.bitmap, R.drawable.mrgs_banner_placeholder);
            drawable.setCornerRadius(corners);
            holder.bannerView.setImageDrawable(drawable);
        } else {
            int shadowRadius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
            ViewCompat.setElevation(holder.bannerView, shadowRadius);
            holder.bannerView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
            if (image.bitmap != null) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, image.bitmap);
                drawable.setCornerRadius(corners);
                holder.bannerView.setImageDrawable(drawable);
            } else {
                // Clears the image a recycled holder may still show, so the placeholder background
                // is what remains visible.
                holder.bannerView.setImageDrawable(null);
            }
        }

        if (isDebugModeEnabled) {
            // Example text: "<quality> 1200x600" for a loaded bitmap, or "placeholder" without
            // one.
            holder.setResolution(image.bitmap != null
                    ? image.quality + " " + image.bitmap.getWidth() + "x" + image.bitmap.getHeight()
                    : "placeholder");
        }
    }

    @Override
    public int getItemCount() {
        return dataSource.getSize();
    }

    public void onStart() {
        dataSource.onStart();
    }

    /**
     * Stops the image decoding still running.
     */
    public void onStop() {
        dataSource.onStop();
    }

    /**
     * A position the DataSource could not find (-1) or no longer has is ignored.
     */
    @Override
    public void onItemChanged(int position) {
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    @Override
    public void onProgress(int position, int progress) {
        MRGSLog.vp(TAG + " image at " + position + " decoding: " + progress + "%");
    }

    /**
     * The DataSource has already dropped the campaign, so every later banner moved one place.
     */
    @Override
    public void onItemFailed(Campaign campaign, String error) {
        MRGSLog.error(TAG + " campaign " + (campaign != null ? campaign.getId() : null) + " dropped: " + error);
        // A full reload is used because the positions after the dropped campaign all shifted and
        // the callback does not say which position was removed.
        notifyDataSetChanged();
    }
}
