/*
 * Lays out AbstractWheel's rows in a column. onMeasure measures every child, takes the tallest as
 * itemSize and asks for room for five rows (the current one and two on each side) plus padding.
 * positionRows centres each child across the width and places it at the vertical middle, shifted
 * by its distance from the current item times itemSize plus scrollOffset. A scroll therefore only
 * moves the children and never measures them again.
 */
package com.cyvotra.zapco.view.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Wheel that shows its items in a vertical column, the current one in the middle.
 */
public class WheelVerticalView extends AbstractWheel {

    public WheelVerticalView(Context context) {
        super(context);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected float along(float x, float y) {
        return y;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // A child with a fixed height gets exactly that height; any other child gets an
            // unbounded height, so it reports its natural size.
            child.measure(getChildMeasureSpec(widthMeasureSpec, horizontalPadding, lp.width),
                    lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The tallest child sets the spacing between rows, so rows of mixed height do not overlap.
        itemSize = maxHeight;
        int visibleItems = 2 * ITEMS_AROUND + 1;
        setMeasuredDimension(
                resolveSize(Math.max(maxWidth + horizontalPadding, getSuggestedMinimumWidth()),
                        widthMeasureSpec),
                resolveSize(Math.max(visibleItems * itemSize + getPaddingTop() + getPaddingBottom(),
                        getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void positionRows() {
        int left = getPaddingLeft();
        int contentWidth = getWidth() - left - getPaddingRight();
        // The centre of the content area, between the top and bottom padding, is where the current
        // item sits when scrollOffset is 0.
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // For example, with itemSize 40 and scrollOffset -10, a child two items past the
            // current one has its centre at centerY + 80 - 10, which is 70 pixels below the
            // middle.
            int slotCenter = centerY + (rowIndexes.get(i) - currentItem) * itemSize + scrollOffset;
            int childLeft = left + (contentWidth - width) / 2;
            int childTop = slotCenter - height / 2;
            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
        invalidate();
    }
}
