/*
 * Keeps an MRGSScrollBarView in step with a horizontal RecyclerView of pages. attachToPager checks
 * the layout manager and adapter, stores them, then registers an adapter observer and a scroll
 * listener that share those fields. Any adapter change resends the item count and recomputes the
 * offset. Each scroll step reports the page nearest the frame and the overall scroll fraction, and
 * a settled scroll reports the first fully visible item. detachFromPager removes both hooks and
 * needs attachToPager to have run first, since it uses the fields that call sets.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewOffsetObservable {

    /**
     * Set only by attachToPager; before that call every field here is null and the private helpers
     * would fail.
     */
    private RecyclerView recyclerView;
    private RecyclerView.Adapter<?> attachedAdapter;
    private RecyclerView.AdapterDataObserver dataObserver;
    private RecyclerView.OnScrollListener scrollListener;
    private LinearLayoutManager layoutManager;
    private MRGSScrollBarView scrollBarView;
    /**
     * Cached width of the first child seen with a non-zero measured width; 0 means not measured
     * yet, and detachFromPager resets it so a later attach measures again.
     */
    private int measuredChildWidth;

    /**
     * Throws IllegalStateException unless the layout manager is a LinearLayoutManager and an
     * adapter is already set, so the view must be fully configured before this call.
     */
    public void attachToPager(RecyclerView recyclerView, MRGSScrollBarView scrollBarView) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("Only LinearLayoutManager is supported");
        }
        if (recyclerView.getAdapter() == null) {
            throw new IllegalStateException("RecyclerView has not Adapter attached");
        }
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.recyclerView = recyclerView;
        attachedAdapter = recyclerView.getAdapter();
        this.scrollBarView = scrollBarView;
        // Every kind of adapter change, ranged or not, goes through onChanged, so the bar always
        // gets the full current count rather than a delta.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                scrollBarView.setItemCount(attachedAdapter.getItemCount());
                updateCurrentOffset();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        };

        attachedAdapter.registerAdapterDataObserver(dataObserver);
        scrollBarView.setItemCount(attachedAdapter.getItemCount());

        // Draws the starting state at once instead of waiting for the first scroll event.
        updateCurrentOffset();

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Runs only once scrolling settles; -1 means no item is fully on screen, and then
                // the bar is left as it is.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final int completelyVisiblePosition = findCompletelyVisiblePosition();
                    if (completelyVisiblePosition != -1) {
                        scrollBarView.setItemCount(attachedAdapter.getItemCount());
                        // Skips a position that is not below the adapter's current count.
                        if (completelyVisiblePosition < attachedAdapter.getItemCount()) {
                            scrollBarView.setCurrentPosition(completelyVisiblePosition);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Called for each scroll step, so the bar follows the finger continuously.
                updateCurrentOffset();
            }
        };

        this.recyclerView.addOnScrollListener(scrollListener);
    }

    public void detachFromPager() {
        attachedAdapter.unregisterAdapterDataObserver(dataObserver);
        recyclerView.removeOnScrollListener(scrollListener);
        measuredChildWidth = 0;
    }

    /**
     * Finds the page closest to the frame and the overall scroll fraction, then passes both to the
     * bar only when the position is known and the fraction lies in 0..1.
     */
    private void updateCurrentOffset() {
        View visibleChild = findFirstVisibleView();
        if (visibleChild == null) return;

        int position = recyclerView.getChildAdapterPosition(visibleChild);
        if (position == RecyclerView.NO_POSITION) return;

        // изображения в ленте листаются кольцом, поэтому
        // позиция приводится к количеству элементов адаптера
        int campaignsCount = attachedAdapter.getItemCount();
        // The feed loops, so a position past the end wraps: with 5 items, position 12 becomes 12 %
        // 5 = 2. With 0 items the wrap is skipped to avoid dividing by zero.
        if (position >= campaignsCount && campaignsCount != 0) {
            position %= campaignsCount;
        }

        // scrollRange is the content width minus the visible width, so offset runs from 0 at the
        // left end to 1 at the right end; if scrollRange is 0 the division gives NaN or infinity,
        // which the range check below rejects.
        final int scrollRange = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
        float offset = (float) recyclerView.computeHorizontalScrollOffset() / scrollRange;

        if (offset >= 0 && offset <= 1 && position < campaignsCount) {
            scrollBarView.onPageScrolled(position, offset);
        }
    }

    /**
     * Returns -1 when no item is fully visible, the same value LinearLayoutManager returns, and
     * also when the layout manager is not linear.
     */
    private int findCompletelyVisiblePosition() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            return linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return -1;
    }

    /**
     * A child qualifies when its right edge (x plus width) reaches the frame's left edge. The
     * first qualifying child in layout order is kept, and minCenterDistance then holds its left x.
     * Example: frame left 90, children at x -810 and 90, both 900 wide: the first has right edge
     * 90, qualifies and sets the limit to -810; the second's right edge 990 is not below -810, so
     * the first child is returned. Returns null when there are no children.
     */
    private View findFirstVisibleView() {
        final int childCount = layoutManager.getChildCount();
        if (childCount == 0) return null;
        View foundView = null;
        int minCenterDistance = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int childX = (int) child.getX();
            if (child.getMeasuredWidth() + childX < minCenterDistance &&
                    child.getMeasuredWidth() + childX >= getCurrentFrameLeft()) {
                foundView = child;
                minCenterDistance = childX;
            }
        }
        return foundView;
    }

    /**
     * Left edge of a child centred in the list. Example: list 1080 wide, child 900 wide gives
     * (1080 - 900) / 2 = 90; before any child is measured, the result is half the list width.
     */
    private float getCurrentFrameLeft() {
        return (recyclerView.getMeasuredWidth() - getChildWidth()) / 2f;
    }

    /**
     * Scans attached children only while nothing is cached and returns 0 if none has been measured
     * yet.
     */
    private float getChildWidth() {
        if (measuredChildWidth == 0) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getMeasuredWidth() != 0) {
                    measuredChildWidth = child.getMeasuredWidth();
                    return measuredChildWidth;
                }
            }
        }
        return measuredChildWidth;
    }
}
