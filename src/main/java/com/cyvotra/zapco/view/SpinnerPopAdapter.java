package com.cyvotra.zapco.view;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base list adapter of SpinnerPopWindow: holds the text rows and the index of the selected one.
 */
public abstract class SpinnerPopAdapter extends BaseAdapter {

    /**
     * Receives the index of the row the user tapped.
     */
    public interface OnItemSelectListener {
        void onItemClick(int pos);
    }

    protected final Context mContext;

    protected String[] items = new String[0];

    protected int selectedIndex = -1;

    public SpinnerPopAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the rows and marks {@code selectedIndex} as the selected one.
     */
    void refreshData(String[] items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
