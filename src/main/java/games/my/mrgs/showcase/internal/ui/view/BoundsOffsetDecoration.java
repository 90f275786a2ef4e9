/*
 * Item decoration that pads only the outer edges of a list: the first item gets the offset on its
 * left and the last item gets it on its right.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BoundsOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int offset;

    public BoundsOffsetDecoration(final int offset) {
        super();

        this.offset = offset;
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view,
                               @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        final int position = parent.getChildAdapterPosition(view);
        // The first branch wins, so with a single item only the left offset is applied.
        if (position == 0) {
            outRect.left = offset;
        } else if (position == state.getItemCount() - 1) {
            outRect.right = offset;
        }
    }
}
