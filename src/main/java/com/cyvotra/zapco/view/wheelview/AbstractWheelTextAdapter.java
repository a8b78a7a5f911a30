/*
 * Builds the rows that AbstractWheel shows. Each row is inflated from itemResourceId, the TextView
 * found in it by itemTextResourceId gets the item's text, and its colour depends on whether the
 * row is the current one. The wheel calls getItem and then updateView for each item row, and
 * getEmptyItem for rows beyond either end, passing back cached views for reuse. Observers that the
 * wheel registers are told by notifyDataChangedEvent to rebuild the rows. Both resource ids must
 * be set before the first row is requested.
 */
package com.cyvotra.zapco.view.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base wheel adapter that shows each item's text in a row inflated from a layout.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    protected final Context context;

    protected final LayoutInflater inflater;

    private int itemResourceId;

    private int itemTextResourceId;

    private int currentItemColorId;

    private int normalItemColorId;

    /**
     * -1 keeps every row in the normal colour until setTextCurrentItemId is called, since the
     * wheel asks getItem only for indexes of 0 or more.
     */
    private int currentItemId = -1;

    private final List<DataSetObserver> observers = new ArrayList<>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Text of the item at {@code index}, or null when there is none.
     */
    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /**
     * Colour resource of the current row.
     */
    public void setTextcurrentItemColorId(int colorId) {
        currentItemColorId = colorId;
    }

    /**
     * Colour resource of the other rows.
     */
    public void setTextNormalItemColorId(int colorId) {
        normalItemColorId = colorId;
    }

    /**
     * Index whose row getItem colours as the current one.
     */
    public void setTextCurrentItemId(int index) {
        currentItemId = index;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        CharSequence text = getItemText(index);
        TextView textView = getTextView(row);
        // A null text becomes an empty string, so a reused row does not keep the text of the item
        // it showed before.
        textView.setText(text == null ? "" : text);
        setTextColor(textView, index == currentItemId);
        return row;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(itemResourceId, parent, false);
        // Empty rows reuse the item layout with the text cleared; their colour is not set, since
        // an empty text shows none.
        getTextView(row).setText("");
        return row;
    }

    @Override
    public void updateView(int index, View view, int currentPosition) {
        // AbstractWheel calls this right after getItem with its own current item, so this colour
        // replaces the one getItem chose from currentItemId.
        setTextColor(getTextView(view), index == currentPosition);
    }

    private TextView getTextView(View row) {
        return (TextView) row.findViewById(itemTextResourceId);
    }

    private void setTextColor(TextView textView, boolean current) {
        textView.setTextColor(context.getResources().getColor(
                current ? currentItemColorId : normalItemColorId));
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the registered observers (the wheel) that the items changed.
     */
    protected void notifyDataChangedEvent() {
        // The wheel's observer rebuilds its rows on onChanged but keeps its cached row views.
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }
}
