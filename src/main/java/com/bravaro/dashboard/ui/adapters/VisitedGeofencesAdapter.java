/*
 * Binds visited-geofence rows from a JSON array into a two-column table with alternating row
 * backgrounds. Each row's "rowValue" array supplies the name from entry 0 and the visit count from
 * entry 1.
 */
package com.bravaro.dashboard.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.adapters.base.BaseJsonArrayAdapter;

public class VisitedGeofencesAdapter extends BaseJsonArrayAdapter {

	private Context mContext;

	private final class ViewHolder {
		public TextView name, visitsCount;
		public View container;
	}

	public VisitedGeofencesAdapter(Context context, JsonArray array) {
		super(array);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.visited_geofence_table_item, parent, false);

			holder = new ViewHolder();
			holder.container = convertView;
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.visitsCount = (TextView) convertView.findViewById(R.id.visits_count);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Even positions are transparent and odd ones light_blue. The colour is set every time
		// because recycled views keep the old colour.
		if (position % 2 == 0) {
			holder.container.setBackgroundColor(Color.TRANSPARENT);
		}
		else {
			holder.container.setBackgroundColor(mContext.getResources().getColor(R.color.light_blue));
		}

		JsonElement jsonObject = mArray.get(position);
		// Values are read by position, not by dataType. Both entries must exist as objects with a
		// non-null dataValue.
		holder.name.setText(jsonObject.getAsJsonObject().getAsJsonArray("rowValue").get(0).getAsJsonObject().get("dataValue").getAsString());
		holder.visitsCount.setText(jsonObject.getAsJsonObject().getAsJsonArray("rowValue").get(1).getAsJsonObject().get("dataValue").getAsString());

		return convertView;
	}
}
