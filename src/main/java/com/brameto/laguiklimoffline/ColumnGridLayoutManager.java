/*
 * A GridLayoutManager that, on tablets, swaps the requested span count for the column count whose
 * width inside the RecyclerView best matches the screen width divided by that span. The
 * RecyclerView is held through a weak reference set on attach and cleared on detach. When the view
 * has no width yet, a one-shot global layout listener repeats the calculation once it has been
 * measured. On non-tablets the requested span is kept.
 */
package com.brameto.laguiklimoffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Mirrors every value passed through setSpanCount, so a later recomputation starts from the
     * last applied count.
     */
    protected int spanCount;

    protected final class LayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration. Removal
            // uses the pre-Jelly Bean method name on older devices.
            RecyclerView rv = recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager lm = (GridLayoutManager)recyclerView
                    .getLayoutManager();
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int defaultSpan) {
        RecyclerView rv = recyclerRef.get();
        // Without an attached RecyclerView, or before it has a width, there is nothing to measure,
        // so the requested span is returned unchanged.
        if(rv == null) return defaultSpan;
        if(rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutSpanUpdater(rv));
            return defaultSpan;
        }
        final Context context = rv.getContext();
        if(ScreenUtils.isTablet(context)) {
            final int windowWidth = ScreenUtils.getScreenWidth(context);
            int rvWidth = rv.getWidth();
            final int desiredColumnWidth = windowWidth / defaultSpan;
            int diff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            int bestCount = defaultSpan;

            // Try column counts from one up to eight above the default, stopping once the width
            // error starts growing
            for(int i=1-defaultSpan; i<9; i++) {
                int count = defaultSpan + i;
                int colWidth = rvWidth / count;
                int currDiff = Math.abs(colWidth - desiredColumnWidth);
                if(currDiff < diff) {
                    diff = currDiff;
                    bestCount = count;
                } else if(currDiff > prevDiff) {
                    return bestCount;
                }
                prevDiff = currDiff;
            }
            return bestCount;
        }
        return defaultSpan;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        // The reference is replaced before computing, because computeSpanCount reads it.
        recyclerRef = new WeakReference<RecyclerView>(rv);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
