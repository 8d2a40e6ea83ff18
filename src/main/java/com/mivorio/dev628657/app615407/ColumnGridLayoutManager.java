package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * When adaptive grids are enabled, picks the span count whose column width is closest to the
 * reference grid width divided by the requested columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, and reset on detach, so this manager never keeps a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columns;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries requestedCols up to requestedCols+8, never fewer, and stops once the gap widens.
     * requestedCols must be at least 1. For example, reference 1080 with 2 requested gives a
     * target of 540. At width 1600: 2→800 (gap 260), 3→533 (gap 7), 4→400 (gap 140), so it returns
     * 3.
     */
    protected final int computeSpanCount(int requestedCols) {
        RecyclerView rv = recyclerViewRef.get();

        if (rv == null) {
            // We are not yet attached to a RecyclerView, ignore.
            return requestedCols;
        }

        // Figure out if we are done laying out before measuring
        if (rv.getWidth() == 0) {
            // Not laid out yet, recompute once layout is done.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            // The listener removes itself after the first layout pass, then recomputes with the
            // real width.
            return requestedCols;
        }

        Context context = rv.getContext();

        if (!ScreenUtils.isAdaptiveGridEnabled(context)) {
            // Keep the requested column count
            return requestedCols;
        }

        // Let's compute our sizes. First our width
        int width = rv.getWidth();
        // Now the requested size
        int requestedSize = ScreenUtils.getReferenceGridWidth(context) / requestedCols;

        int bestSize = Integer.MAX_VALUE;
        int lastDelta = Integer.MAX_VALUE;
        int lastCols = requestedCols;

        for (int c = 0; c < 9; c++) {
            int numColsProposed = requestedCols + c;
            int widthProposed = width / numColsProposed;

            int targetDelta = Math.abs(widthProposed - requestedSize);

            if (targetDelta < bestSize) {
                bestSize = targetDelta;
                lastCols = numColsProposed;
            } else if (targetDelta > lastDelta) {
                return lastCols;
            }
            lastDelta = targetDelta;

        }

        // we got our best
        return lastCols;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = this.recyclerView;

            // All done with the layout, not needed anymore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the RecyclerView still uses this manager; the computed count is applied
            // without replacing the requested one.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columns holds the requested count (the constructor's, or one set from outside), which
        // every recomputation starts from; computed counts are applied through super.
        columns = spanCount;
    }

}
