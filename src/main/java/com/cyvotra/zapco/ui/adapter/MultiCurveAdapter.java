/*
 * Lists channels as rows labelled CH1, CH2 and so on, each with a radio button, for an
 * AdapterView. setDataList supplies two parallel boolean arrays: selects drives each radio button
 * and chChecked colors each label; getView reuses row views through a ViewHolder tag and reports
 * taps by position to OnSelectedListener. The adapter never changes the arrays itself, so the
 * caller updates them and calls setDataList again to redraw.
 */
package com.cyvotra.zapco.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torbemex.zapco.R;

public class MultiCurveAdapter extends BaseAdapter {
    private String[] chArray;
    private boolean[] selects;
    private boolean[] chChecked;
    private OnSelectedListener onSelectedListener;

    public MultiCurveAdapter() {
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    /**
     * The row count comes from selects.length, so chChecked must be at least that long; both
     * arrays are kept by reference. Example: three entries give CH1, CH2, CH3.
     */
    public void setDataList(boolean[] selects,boolean[] chChecked) {
        this.chArray = new String[selects.length];
        for (int i = 0; i < chArray.length; i++) {
            this.chArray[i] = "CH" + (i + 1);
        }
        this.selects = selects;
        this.chChecked = chChecked;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero rows until setDataList has been called.
        return chArray == null ? 0 : chArray.length;
    }

    /**
     * Rows are addressed only by position; no item object or id is provided.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final Context context = parent.getContext();
        // A new row is inflated only when no recycled view is available; otherwise its holder
        // comes back from the view's tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_multi_curve, null);
            viewHolder = new ViewHolder();
            viewHolder.chNameText = (TextView) convertView.findViewById(R.id.chNameText);
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.chNameText.setText(chArray[position]);
        // The label uses the main color when chChecked is true and the normal text color
        // otherwise.
        if(chChecked[position]){
            viewHolder.chNameText.setTextColor(context.getResources().getColor(R.color.main_color));
        }else {
            viewHolder.chNameText.setTextColor(context.getResources().getColor(R.color.main_text_color));
        }
        viewHolder.radioButton.setChecked(selects[position]);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedListener.onSelected(position);
            }
        });
        return convertView;
    }

    public interface OnSelectedListener {
        void onSelected(int position);
    }

    private class ViewHolder {
        private TextView chNameText;
        private RadioButton radioButton;
    }
}
