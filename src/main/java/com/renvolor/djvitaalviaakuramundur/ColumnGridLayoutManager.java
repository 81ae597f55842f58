package com.renvolor.djvitaalviaakuramundur;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that picks the span count whose column width comes closest to the screen
 * width in dip divided by the starting count. It recalculates once the RecyclerView has a real
 * width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Weak, so the manager does not keep a detached view alive. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The count given at construction, from which every calculation starts.
     */
    protected final int startSpanCount;

    public ColumnGridLayoutManager(Context context, int cols) {
        super(context, cols);
        startSpanCount = cols;
    }
    
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        
        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // now re-check
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on, so earlier releases
            // need the older name. Removing the listener first makes each one fire once.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            // Assumes the view still uses a GridLayoutManager, otherwise the cast fails.
            GridLayoutManager glm = (GridLayoutManager)recyclerView.getLayoutManager();
            glm.setSpanCount(calculateSpanCount(startSpanCount));
        }
    }

    protected final int calculateSpanCount(int startSpanCount) {
        int bestSpanCount = startSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        
        if (null != recyclerView) {
            // If this is the first layout pass with actual values, recyclerView.getWidth()
            // will be 0
            if (0 == recyclerView.getWidth()) {
                // Until the width is known, startSpanCount is returned. If the width is still 0 on
                // that pass, a fresh listener is added, so this repeats until the view has a
                // width.
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                GlobalLayoutListener layoutListener = new GlobalLayoutListener(recyclerView);
                observer.addOnGlobalLayoutListener(layoutListener);
            } else {
                final Context context = recyclerView.getContext();
                boolean useColumnWidth = DisplayUtils.useColumnWidth(context);
                if (useColumnWidth) {
                    // In dip, as the target column width is.
                    final int screenWidth = (int) (recyclerView.getWidth()
                            / context.getResources().getDisplayMetrics().density);
                    // startSpanCount must be above 0 here, or the division throws.
                    final int columnWidthDip = DisplayUtils.getScreenWidthDip(context) / startSpanCount;
                    int bestDelta = Integer.MAX_VALUE;
                    int prevDelta = Integer.MAX_VALUE;
                    // Try up to nine span counts starting at the given one
                    for (int rangeIndex = 0; rangeIndex < 9; rangeIndex++) {
                        // Example: a 360 dip screen with start 2 gives a target of 180. For a
                        // width of 1080 dip, spans 2 to 6 give deltas 360, 180, 90, 36 and 0.
                        // Span 7 gives 26, which is larger than the previous 0, so the loop stops
                        // and 6 is kept.
                        int spanCount = rangeIndex + startSpanCount;
                        int columnWidth = screenWidth / spanCount;
                        int columnDelta = Math.abs(columnWidth - columnWidthDip);
                        // On a tie, the smaller span count is kept.
                        if (columnDelta < bestDelta) {
                            bestSpanCount = spanCount;
                            bestDelta = columnDelta;
                        } else {
                            if (columnDelta > prevDelta) {
                                break;
                            }
                        }
                        prevDelta = columnDelta;
                    }
                }
            }
        }
        
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(startSpanCount));
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The current count; calculations start from startSpanCount.
        this.spanCount = spanCount;
    }
}
