/*
 * Draws a rounded scroll thumb of fixed width whose left edge slides across the view as a scroll
 * offset runs from 0 to 1. Colours, sizes and paddings are read once from styled attributes, and
 * the paint with its shadow is set up in the constructor. Attaching hands this view to a
 * RecyclerViewOffsetObservable, which is given the RecyclerView, and keeps a runnable so reattach
 * can redo the same binding later. Callers feed state through setItemCount and onPageScrolled, and
 * drawing is skipped until at least two items are known.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

public class MRGSScrollBarView extends View {

    private static final int MIN_REQUIRED_ITEMS = 2;


    private final int scrollBarColour;
    private final int scrollBarShadowColour;
    private final int scrollBarHeight;
    private final int scrollBarWidth;
    private final int scrollBarCornerRadius;
    private final int scrollBarPaddingLeft;
    private final int scrollBarPaddingRight;

    /**
     * -1 marks an unknown count; it stays below the two-item minimum, so nothing is drawn until a
     * count arrives.
     */
    private int itemCount = -1;
    private int currentPosition = -1;
    private float scrollOffset = 0f;

    private final Paint paint = new Paint();
    private final RectF scroll = new RectF();

    private RecyclerViewOffsetObservable recyclerViewObservable;
    private Runnable attachRunnable;

    public MRGSScrollBarView(final Context context) {
        this(context, null);
    }

    public MRGSScrollBarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.mrgs_scrollBarViewStyle);
    }

    public MRGSScrollBarView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MRGSScrollBarView, defStyleAttr,
                R.style.MRGSScrollBarView);

        scrollBarColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_colour, 0);
        scrollBarShadowColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_shadow_colour, 0);
        // Fallbacks are raw pixel values, used only when neither the attributes nor the default
        // style supply them.
        scrollBarHeight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_height, 5);
        scrollBarWidth = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_width, 123);
        scrollBarCornerRadius = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_corner_radius, 28);
        scrollBarPaddingLeft = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_left, 0);
        scrollBarPaddingRight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_right, 0);

        a.recycle();

        paint.setAntiAlias(true);
        paint.setColor(scrollBarColour);
        // Shadow blur radius and downward shift are both half the thumb height.
        paint.setShadowLayer((float) scrollBarHeight / 2f, 1f, (float) scrollBarHeight / 2f, scrollBarShadowColour);

        // Layout previews show the thumb at its start position with the minimum item count.
        if (isInEditMode()) {
            setItemCount(MIN_REQUIRED_ITEMS);
            onPageScrolled(0, 0f);
        }
    }

    public void attachToRecyclerView(@NonNull final RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, new RecyclerViewOffsetObservable());
    }

    private void attachToRecyclerView(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerViewOffsetObservable recyclerViewObservable) {
        // Detaching first means at most one observable is bound to this view at a time.
        detachFromPager();

        this.recyclerViewObservable = recyclerViewObservable;
        recyclerViewObservable.attachToPager(recyclerView, this);

        attachRunnable = new Runnable() {
            @Override
            public void run() {
                // Resetting the count makes the next setItemCount call take effect even if the
                // value is unchanged.
                itemCount = -1;
                attachToRecyclerView(recyclerView, recyclerViewObservable);
            }
        };
    }

    public void detachFromPager() {
        if (recyclerViewObservable != null) {
            recyclerViewObservable.detachFromPager();
            recyclerViewObservable = null;
            attachRunnable = null;
        }
    }

    public void reattach() {
        if (attachRunnable != null) {
            attachRunnable.run();
            invalidate();
        }
    }

    public void onPageScrolled(final int elementIndex, final float elementOffset) {
        if (elementOffset < 0f || elementOffset > 1f) {
            throw new IllegalArgumentException("Offset must be [0, 1]");
        }

        // Index 0 is always accepted, even before any item count is set.
        if (elementIndex < 0 || (elementIndex != 0 && elementIndex >= itemCount)) {
            throw new IndexOutOfBoundsException("page must be [0, adapter.getItemCount())");
        }

        currentPosition = elementIndex;
        scrollOffset = elementOffset;
        invalidate();
    }

    public void setItemCount(final int itemCount) {
        // Skips layout and redraw when the count is unchanged.
        if (this.itemCount == itemCount) {
            return;
        }

        this.itemCount = itemCount;
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(final int position) {
        if (position != 0 && (position < 0 || position >= itemCount)) {
            throw new IndexOutOfBoundsException("Position must be [0, adapter.getItemCount()]");
        }

        // With an empty list the position is left as it was and nothing is redrawn.
        if (itemCount == 0) {
            return;
        }

        currentPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (getItemCount() < MIN_REQUIRED_ITEMS) {
            return;
        }

        final float scrollBarVerticalOffset = calculateVerticalMargin();
        final float paddingTop = scrollBarVerticalOffset;
        // The thumb is centred vertically, so its top and bottom are the same distance from the
        // view's edges.
        final float paddingBottom = getMeasuredHeight() - scrollBarVerticalOffset;

        final float scrollBarHorizontalOffset = calculateLeft(scrollOffset);
        final float paddingLeft = scrollBarHorizontalOffset;
        final float paddingRight = scrollBarHorizontalOffset + scrollBarWidth;

        scroll.set(paddingLeft, paddingTop, paddingRight, paddingBottom);

        canvas.drawRoundRect(scroll, scrollBarCornerRadius, scrollBarCornerRadius, paint);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    private int getItemCount() {
        return itemCount;
    }

    // Maps the scroll offset [0, 1] onto the free track width between the paddings.
    private float calculateLeft(final float offset) {
        // Example: width 500, paddings 10 and 10 and thumb 123 leave a 357 track; offset 0.5 gives
        // (int) 178.5 = 178, plus 10 is 188.
        return (int) ((getMeasuredWidth() - (scrollBarPaddingLeft + scrollBarPaddingRight + scrollBarWidth)) * offset) + scrollBarPaddingLeft;
    }

    private float calculateVerticalMargin() {
        final float verticalMargin = (float) (getMeasuredHeight() - scrollBarHeight) / 2f;
        // A view shorter than the thumb height clamps the margin to 0, so the thumb fills the
        // height.
        return verticalMargin >= 0 ? verticalMargin : 0f;
    }
}
