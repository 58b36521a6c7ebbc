/*
 * A GridLayoutManager that, when attached to a RecyclerView, may raise its span count so each
 * column stays close to the width it would have if the requested count split the whole screen.
 * calculateSpanCount reaches the view through a weak reference set on attach and cleared on
 * detach; before the view has a width it registers a one-shot layout listener that reruns the
 * calculation later. setSpanCount is overridden so the spanCount field always mirrors the base
 * class and serves as the desired count for each recalculation.
 */
package com.MiraLor.MeganTheeStallion.latestsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; an empty reference makes
     * calculateSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // picks the span count (up to 8 more than the desired one) whose column width is closest to the target width
    protected final int calculateSpanCount(int desiredSpanCount)
    {
        int spanCount = desiredSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null)
        {
            return spanCount;
        }

        int recyclerViewWidth = recyclerView.getWidth();
        // Width is 0 before the first layout pass, so the answer is deferred to
        // ColumnLayoutListener.
        if(recyclerViewWidth == 0)
        {
            // wait for layout to have width
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if(ScreenUtils.canAdjustColumns(context))
        {
            final int minSpanCount = spanCount;
            final int maxSpanCount = minSpanCount + 9;
            // Example: screen 1200 wide and desired 3 gives a target of 400; with a view 1700
            // wide, 3 gives 566 (diff 166), 4 gives 425 (diff 25), 5 gives 340 (diff 60), which is
            // worse, so the loop stops and 4 is used.
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / minSpanCount;

            int lastSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            int diff = Integer.MAX_VALUE;
            for(int i = minSpanCount; i < maxSpanCount; ++i)
            {
                spanCount = i;
                int columnWidth = recyclerViewWidth / spanCount;
                diff = Math.abs(columnWidth - targetColumnWidth);
                // An equal diff neither updates nor stops, so the first count reaching the
                // smallest diff is the one kept.
                if(diff < lastDiff)
                {
                    lastDiff = diff;
                    lastSpanCount = spanCount;
                }
                else if(diff > lastDiff)
                {
                    spanCount = lastSpanCount;
                    break;
                }
            }
            // Also covers a loop that ran to the end without breaking.
            spanCount = lastSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Set before the calculation, which needs the view.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        int desiredSpanCount = calculateSpanCount(spanCount);
        // Goes through the override, so the field is updated too.
        setSpanCount(desiredSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    @SuppressWarnings("deprecation")
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                // Removed first so the listener runs only once; older platforms offer only the
                // deprecated method name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // If the view still has no width, calculateSpanCount registers a fresh listener and
            // the count stays unchanged.
            int desiredSpanCount = calculateSpanCount(spanCount);
            layoutManager.setSpanCount(desiredSpanCount);
        }
    }
}
