/*
 * A GridLayoutManager that, on wide screens, raises its column count so that item widths stay
 * close to the width each column would have across the full screen. The count is computed when the
 * RecyclerView attaches; if the view has no width yet, a one-shot global layout listener repeats
 * the computation after layout.
 */
package com.solretia.songs.bryou;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount and serves as the minimum for the next
     * computation.
     */
    protected int spanCount;

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is empty outside attach
     * and detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    // Pass context to superclass constructor
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int minSpanCount) {
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return minSpanCount;
        }
        // Width 0 means the view is not laid out yet; the minimum is returned now and the listener
        // recomputes later.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
            return minSpanCount;
        }
        final Context context = recycler.getContext();
        if (DisplayUtils.isWideScreen(context)) {
            // Target width per column is the screen width split by the minimum count.
            final int gridWidth = recycler.getWidth(), targetItemWidth = DisplayUtils.getScreenWidth(context) / minSpanCount;
            //  compute span count for which measured width of component issued from span count
            //  minus mean width depending on display size is the smallest
            int minDiff, moreCols, bestSpanCount, previousDiff;

            //  initialize values
            minDiff = Integer.MAX_VALUE;
            moreCols = 0;
            bestSpanCount = minSpanCount + moreCols;
            previousDiff = minDiff;
            // Tries up to nine counts from the minimum upward. Example: screen 1200 and minimum 3
            // give a target of 400; a grid of 1600 gives 533 (diff 133), then 400 (diff 0), then
            // 320 (diff 80), which is rising, so the loop stops and returns 4.
            for (; moreCols < 9; moreCols++) {
                int colsCount = minSpanCount + moreCols;
                int itemWidth = gridWidth / colsCount;
                int diff = Math.abs(itemWidth - targetItemWidth);

                if (diff < minDiff) {
                    minDiff = diff;
                    bestSpanCount = colsCount;
                } else {
                    // Past the best count the difference keeps growing, so the loop stops at the
                    // first rise.
                    if (diff > previousDiff) {
                        //  difference starts increasing, can safely abort
                        break;
                    }
                }
                previousDiff = diff;
            }

            return bestSpanCount;
        } else {
            return minSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        // The current span count is passed as the minimum.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Goes through the RecyclerView's layout manager, cast to GridLayoutManager.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }


}
