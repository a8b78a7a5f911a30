/*
 * Fills each drop-down row of the spinner popup from the items array kept by SpinnerPopAdapter. It
 * inflates a TextView row only when no recycled view is passed in, and it colours the row by
 * whether its position is the selected index.
 */
package com.cyvotra.zapco.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbemex.zapco.R;

/**
 * Drop-down adapter with one text row per item; the selected row is drawn in main_color.
 */
public class NormalSpinnerAdapter extends SpinnerPopAdapter {

    private final LayoutInflater inflater;

    public NormalSpinnerAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.item_spinner_pop, parent, false));
        row.setText(items[position]);
        // The colour is set on every call, in both branches, because a recycled row may still
        // carry the selected colour from the position it showed before.
        row.setTextColor(mContext.getResources().getColor(
                position == selectedIndex ? R.color.main_color : R.color.main_text_color));
        return row;
    }
}
