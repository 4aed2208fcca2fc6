/*
 * Grid layout manager that, on tablets, picks a column count once its RecyclerView has a width. It
 * starts from the current span count and tries larger counts, looking for the count whose column
 * width is closest to the column width the suggested count would give across the full screen. If
 * the view has not been laid out yet, a one-shot global layout listener runs the calculation again
 * once layout has happened.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count last set through setSpanCount, so later recalculations start from it.
     */
    protected int spanCount;
    /**
     * Weak, so this manager does not keep a detached RecyclerView alive; cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the suggested count unchanged when there is no attached view or the device is not a
     * tablet.
     */
    protected final int calculateSpanCount(int suggestedSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return suggestedSpanCount;
        }

        // Wait for layout to occur before calculating:
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this.new SpanCountUpdater(recyclerView));
            return suggestedSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            int width = recyclerView.getWidth();
            // Target column width derived from the suggested span count.
            int columnWidth = DisplayUtils.getScreenWidth(context) / suggestedSpanCount;

            int delta = Integer.MAX_VALUE;
            int originalDelta = Integer.MAX_VALUE;
            int spanCount = suggestedSpanCount;
            // Tries at most nine counts, from the suggested one upward, and stops once the error
            // grows past the previous one. Example: screen 1200 and suggested 3 give a target of
            // 400; for a view 1000 wide, 3 columns give 333 (off by 67) and 4 give 250 (off by
            // 150), so the loop stops and returns 3.
            for (int i = 0; i < 9; ++i) {
                int newSpanCount = suggestedSpanCount + i;
                int colWidth = Math.abs(width / newSpanCount - columnWidth);
                if (colWidth < delta) {
                    delta = colWidth;
                    spanCount = newSpanCount;
                } else if (colWidth > originalDelta) {
                    break;
                }
                originalDelta = colWidth;
            }

            return spanCount;
        }

        return suggestedSpanCount;
    }

    /**
     * Inner class, so it can call the outer calculateSpanCount and read its spanCount.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view) {
            recyclerView = view;
        }

        @Override @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removes itself first, so it runs only for the first layout pass and cannot fire
            // again from the layout that its own span change causes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
