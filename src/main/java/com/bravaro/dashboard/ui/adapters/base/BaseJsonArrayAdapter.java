package com.bravaro.dashboard.ui.adapters.base;

import android.widget.BaseAdapter;

import com.google.gson.JsonArray;

/**
 * Adapter over the rows of a JSON array; setLimit caps how many rows it shows.
 */
public abstract class BaseJsonArrayAdapter extends BaseAdapter {

	protected JsonArray mArray;
	private int mLimit = -1;

	public BaseJsonArrayAdapter(JsonArray array) {
		mArray = array;
	}

	/**
	 * At most limit rows are shown; a negative limit shows them all.
	 */
	public void setLimit(int limit) {
		mLimit = limit;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int size = mArray != null ? mArray.size() : 0;
		return mLimit >= 0 ? Math.min(mLimit, size) : size;
	}

	@Override
	public Object getItem(int position) {
		return mArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
