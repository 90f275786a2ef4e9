/*
 * Pages the carousel one item per fling and reports the target position to a listener.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ShowcaseSnapHelper extends PagerSnapHelper {
    private int snapPosition = RecyclerView.NO_POSITION;

    private final OnSnapListener listener;

    public ShowcaseSnapHelper(@NonNull OnSnapListener listener) {
        this.listener = listener;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Remembered so that onFling, which reaches this through the superclass, can report it.
        snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        return snapPosition;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        boolean success = super.onFling(velocityX, velocityY);
        // Only accepted flings are reported; a drag that settles without one doesn't reach the
        // listener.
        if (success && snapPosition != RecyclerView.NO_POSITION && listener != null) {
            listener.onSnapToPosition(snapPosition);
        }
        return success;
    }

    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }
}
