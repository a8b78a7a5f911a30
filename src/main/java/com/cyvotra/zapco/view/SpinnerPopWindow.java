package com.cyvotra.zapco.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Drop-down list shown below an anchor view; a tap on a row reports its index and closes it.
 */
public class SpinnerPopWindow extends PopupWindow {

    private final ListView listView;

    private SpinnerPopAdapter adapter;

    private SpinnerPopAdapter.OnItemSelectListener itemListener;

    public SpinnerPopWindow(Context context) {
        super(context);
        listView = new ListView(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (itemListener != null) {
                    itemListener.onItemClick(position);
                }
                dismiss();
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable: a tap outside (also on the anchor) only closes the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void setAdapter(SpinnerPopAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public void setItemListener(SpinnerPopAdapter.OnItemSelectListener listener) {
        itemListener = listener;
    }

    /**
     * Replaces the rows and marks {@code selectedIndex} as the selected one.
     */
    public void refreshData(String[] items, int selectedIndex) {
        adapter.refreshData(items, selectedIndex);
        listView.setSelection(selectedIndex);
    }

    /**
     * Limits the list to the room below the anchor (the output list is longer than a screen).
     */
    @Override
    public void showAsDropDown(View anchor) {
        int widthSpec = getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        listView.measure(widthSpec,
                View.MeasureSpec.makeMeasureSpec(getMaxAvailableHeight(anchor),
                        View.MeasureSpec.AT_MOST));
        setHeight(listView.getMeasuredHeight());
        super.showAsDropDown(anchor);
    }
}
