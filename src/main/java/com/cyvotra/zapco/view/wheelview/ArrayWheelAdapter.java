package com.cyvotra.zapco.view.wheelview;

import android.content.Context;

/**
 * The simple Array wheel adapter
 * 
 * @param <T>
 *            the element type
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	// items
	private T items[];

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context
	 * @param items
	 *            the items
	 */
	public ArrayWheelAdapter(Context context, T items[]) {
		super(context);

		this.items = items;
	}

	/**
	 * Leaves items null, so setItemDatas must run before getItemsCount or getItemText, which would
	 * throw otherwise.
	 */
	public ArrayWheelAdapter(Context context) {
		super(context);
	}

	/**
	 * update wheel adapter items
	 * 
	 * @param items
	 */
	public void setItemDatas(T[] items) {
		this.items = items;
		notifyDataChangedEvent();
	}

	@Override
	public CharSequence getItemText(int index) {
		// Out-of-range indexes yield null instead of throwing. A null element still throws on
		// toString.
		if (index >= 0 && index < items.length) {
			T item = items[index];
			if (item instanceof CharSequence) {
				return (CharSequence) item;
			}
			return item.toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
