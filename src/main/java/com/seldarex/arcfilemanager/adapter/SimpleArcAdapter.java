package com.seldarex.arcfilemanager.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter of plain strings; every change notifies the spinner, as ArrayAdapter does.
 */
public class SimpleArcAdapter extends ArrayAdapter<String> {

	public SimpleArcAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Adds the items of a string-array resource.
	 */
	public void addAll(int arrayResId) {
		addAll(getContext().getResources().getStringArray(arrayResId));
	}

	/**
	 * The index of the item, or -1 when it is not there.
	 */
	public int hasItem(String item) {
		return getPosition(item);
	}
}
