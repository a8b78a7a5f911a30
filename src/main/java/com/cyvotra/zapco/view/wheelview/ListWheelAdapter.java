package com.cyvotra.zapco.view.wheelview;

import android.content.Context;

import java.util.List;

/**
 * The simple List wheel adapter
 * 
 */
public class ListWheelAdapter<T> extends AbstractWheelTextAdapter {

	// items
	private List<T> items;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context
	 * @param list
	 *            the list of items
	 */
	public ListWheelAdapter(Context context, List<T> list) {
		super(context);
		this.items = list;
	}

	/**
	 * Leaves items null, so setItemDatas must run before getItemsCount or getItemText, which would
	 * throw otherwise.
	 */
	public ListWheelAdapter(Context context) {
		super(context);
	}

	/**
	 * update wheel adapter items
	 * 
	 * @param items
	 */
	public void setItemDatas(List<T> items) {
		this.items = items;
		notifyDataChangedEvent();
	}

	@Override
	public CharSequence getItemText(int index) {
		// Out-of-range indexes yield null instead of throwing. A null element still throws on
		// toString.
		if (index >= 0 && index < items.size()) {
			T item = items.get(index);
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item.toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.size();
	}
}
