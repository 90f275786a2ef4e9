/*
 * Holds one carousel item built from the banner layout, exposes its image view, and adds a
 * resolution caption the first time one is set.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ItemViewHolder;

public class BannerViewHolder extends ItemViewHolder {
    public final ImageView bannerView;

    public BannerViewHolder(@NonNull ViewGroup parent) {
        super(parent, R.layout.mrgs_view_banner);

        bannerView = itemView.findViewById(R.id.banner);
    }

    public void setResolution(String resolution) {
        // The stub exists only until its first inflate replaces it, so later calls skip straight
        // to updating the existing text view.
        ViewStub viewStub = itemView.findViewById(R.id.resolution_stub);
        if (viewStub != null) {
            viewStub.inflate();
        }
        TextView textView = itemView.findViewById(R.id.resolution_text);
        if (textView != null) {
            textView.setText(resolution);
        }
    }
}
