/*
 * Item decoration that spaces adjacent items by innerSpacing on each facing side, leaving the
 * list's outer edges unpadded.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int innerSpacing;

    public HorizontalSpacingDecoration(final int innerSpacing) {
        super();

        this.innerSpacing = innerSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view,
                               @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int position = parent.getChildAdapterPosition(view);
        // Two neighbours each contribute innerSpacing, so the visible gap is twice the value, e.g.
        // 8 gives 16 pixels; a single item gets 0 on both sides.
        outRect.left = position == 0 ? 0 : innerSpacing;
        outRect.right = position == state.getItemCount() - 1 ? 0 : innerSpacing;
    }
}
