package com.cyvotra.zapco.view.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the wheel pickers: item rows around the current item, moved by a drag or a fling.
 */
public abstract class AbstractWheel extends ViewGroup {

    /** Rows shown on each side of the current one when the wheel is at rest. */
    protected static final int ITEMS_AROUND = 2;

    private static final int SNAP_DURATION = 200;

    protected WheelViewAdapter viewAdapter;

    protected int currentItem;

    /** Height (or width) of one row, set by the subclass when it measures. */
    protected int itemSize;

    /** How far the rows are moved from their rest position, in pixels along the axis. */
    protected int scrollOffset;

    /** Item index of each child, in child order; indexes outside the data are empty rows. */
    protected final List<Integer> rowIndexes = new ArrayList<>();

    private int rowsItemsCount;

    private final List<View> itemViewCache = new ArrayList<>();

    private final List<View> emptyViewCache = new ArrayList<>();

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateItemsLayout(false);
        }

        @Override
        public void onInvalidated() {
            invalidateItemsLayout(true);
        }
    };

    private final GestureDetector gestureDetector;

    private final Scroller scroller;

    private int lastScrollerPos;

    private boolean snapping;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            boolean running = scroller.computeScrollOffset();
            int pos = scroller.getCurrY();
            int delta = pos - lastScrollerPos;
            lastScrollerPos = pos;
            moveBy(delta);
            if (running && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (!snapping) {
                snap();
            }
        }
    };

    public AbstractWheel(Context context) {
        this(context, null);
    }

    public AbstractWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stopScrolling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                moveBy(-Math.round(along(distanceX, distanceY)));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                snapping = false;
                lastScrollerPos = 0;
                scroller.fling(0, 0, 0, Math.round(along(velocityX, velocityY)),
                        0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                postOnAnimation(scrollStep);
                return true;
            }
        });
    }

    /**
     * The part of an (x, y) pair that lies along the wheel's axis.
     */
    protected abstract float along(float x, float y);

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateItemsLayout(true);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Makes {@code index} the current item; an index outside the data is ignored.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()) {
            return;
        }
        stopScrolling();
        scrollOffset = 0;
        if (index != currentItem) {
            changeCurrentItem(index);
        } else {
            requestLayout();
        }
    }

    /**
     * Rebuilds the rows from the adapter; {@code clearCaches} also drops the row views kept for
     * reuse.
     */
    public void invalidateItemsLayout(boolean clearCaches) {
        for (int i = 0; i < getChildCount(); i++) {
            int index = rowIndexes.get(i);
            boolean isItem = index >= 0 && index < rowsItemsCount;
            (isItem ? itemViewCache : emptyViewCache).add(getChildAt(i));
        }
        removeAllViews();
        rowIndexes.clear();
        if (clearCaches) {
            itemViewCache.clear();
            emptyViewCache.clear();
        }
        if (viewAdapter != null) {
            rowsItemsCount = viewAdapter.getItemsCount();
            for (int i = currentItem - ITEMS_AROUND - 1; i <= currentItem + ITEMS_AROUND + 1; i++) {
                View row;
                if (i >= 0 && i < rowsItemsCount) {
                    row = viewAdapter.getItem(i, takeCached(itemViewCache), this);
                    viewAdapter.updateView(i, row, currentItem);
                } else {
                    row = viewAdapter.getEmptyItem(takeCached(emptyViewCache), this);
                }
                if (row != null) {
                    addView(row);
                    rowIndexes.add(i);
                }
            }
        }
        invalidate();
    }

    private static View takeCached(List<View> cache) {
        return cache.isEmpty() ? null : cache.remove(cache.size() - 1);
    }

    private void changeCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        invalidateItemsLayout(false);
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    /**
     * Moves the rows by {@code delta} pixels; each half row passed makes the next item current.
     */
    private void moveBy(int delta) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0 || itemSize == 0) {
            return;
        }
        scrollOffset += delta;
        int steps = Math.round((float) scrollOffset / itemSize);
        int target = Math.max(0, Math.min(count - 1, currentItem - steps));
        scrollOffset -= (currentItem - target) * itemSize;
        if ((target == 0 && scrollOffset > 0) || (target == count - 1 && scrollOffset < 0)) {
            // No dragging past the first or the last item.
            scrollOffset = 0;
            scroller.forceFinished(true);
        }
        if (target != currentItem) {
            changeCurrentItem(target);
        } else {
            positionRows();
        }
    }

    private void snap() {
        if (scrollOffset == 0) {
            return;
        }
        snapping = true;
        lastScrollerPos = 0;
        scroller.startScroll(0, 0, 0, -scrollOffset, SNAP_DURATION);
        postOnAnimation(scrollStep);
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(scrollStep);
    }

    /**
     * Places the children at their offsets without measuring them again.
     */
    protected abstract void positionRows();

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionRows();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The rows only display; every touch drives the wheel.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scroller.isFinished()) {
            snap();
        }
        return true;
    }
}
