/*
 * Adjusts a grid's span count on tablets so that each column's width comes closest to the screen's
 * largest side divided by the current span count. The count is recalculated each time the manager
 * is attached to a RecyclerView; if the view is not measured yet, a one-shot global layout
 * listener redoes it after the next layout. On phones the span count is left unchanged.
 */
package com.pelridex.soundaryalahari;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not hold a detached view; reset on detach, which makes
     * calculateSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Copy kept by the setSpanCount override; it is the base of the next calculation, so a later
     * attach starts from the count chosen earlier.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        this.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the input unless the view is measured and the device is a tablet; width 0 instead
     * registers a listener to try again after layout.
     */
    protected final int calculateSpanCount (int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView rv = this.recyclerRef.get();
        if (rv != null) {
            // Set spancount to fit columns of optimal score
            // (width of one column relative to middle width).
            // Find optimal spancount by trying different values within
            // a reasonable range.
            if (rv.getWidth() == 0) {
                // Recycler not yet loaded: Calculate on next redraw.
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            }
            else {
                // Recycler already loaded: Update spancount now.
                // Only tablet layouts have variable span counts
                Context context = rv.getContext();
                if (ScreenUtils.isTablet(context)) {
                    // Layout on tablet
                    final int measuredWidth = rv.getWidth();
                    final int screenLargestSide = ScreenUtils.getScreenLargestSide(context);
                    final int desiredColumnWidth = screenLargestSide / spanCount;
                    int bestColumnCount = spanCount;
                    int bestScore = Integer.MAX_VALUE;
                    int previousScore = Integer.MAX_VALUE;
                    final int relativeColumnCountRange = 9;
                    // Tries spanCount up to spanCount + 8 and stops when the score rises, so the
                    // result is never below the input. Example: largest side 1500, spanCount 3
                    // gives a target of 500; width 2000 scores 3→666 (166), 4→500 (0), 5→400 (100,
                    // rising), so 4 is chosen.
                    for (int counter=0; counter<relativeColumnCountRange; counter++) {
                        final int columnCount = spanCount + counter;
                        final int columnWidth = measuredWidth / columnCount;
                        final int score = Math.abs(columnWidth - desiredColumnWidth);
                        if (score < bestScore) {
                            bestScore = score;
                            bestColumnCount = columnCount;
                        }
                        else if (score > previousScore) {
                            // For larger column counts, the score is now going up
                            // again away from the best score. Get out of the loop.
                            break;
                        }
                        previousScore = score;
                    }
                    newSpanCount = bestColumnCount;
                }
                // On a phone the span is left as it is.
            }
        }
        return newSpanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @SuppressWarnings("deprecation")
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public final void onGlobalLayout() {
            // Removes itself first so each registration runs once; before JELLY_BEAN only the
            // older method name exists.
            final RecyclerView rv = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager glm = (GridLayoutManager)this.recyclerView.getLayoutManager();
            // Recomputes from the outer spanCount; if the width is still 0 another listener is
            // registered.
            glm.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
