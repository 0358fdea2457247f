/*
 * Shows a dashboard widget's server response as a short list of rows. showWidgetData parses the
 * response on the layout's thread and checks its status. It then passes the metainfo to
 * setMetaInfo, which adds refresh and hide buttons, and builds a units or geo-visits list
 * depending on the server type. Each list shows at most ten rows, with a button that opens the
 * full table when there are more. Parse failures and failures thrown while building the list end
 * in showError.
 */
package com.bravaro.dashboard.widgets;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.linearlistview.LinearListView;
import com.bravaro.core.Session;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.adapters.UnitsTableAdapter;
import com.bravaro.dashboard.ui.adapters.VisitedGeofencesAdapter;
import com.bravaro.dashboard.ui.fragments.UnitsTable;
import com.bravaro.dashboard.ui.fragments.VisitedGeofencesTable;
import com.bravaro.dashboard.ui.views.WidgetLayout;

public class TableWidget extends Widget {

	public TableWidget(String serverType, boolean isStatic, String type, String ct, JsonObject filters, String title, String id, int order) {
		super(serverType, isStatic, type, ct, filters, title, id, order);
	}

	@Override
	protected void setMetaInfo(JsonElement metaInfo) {
		// Refresh and hide buttons are added from the metainfo passed on this call, while the base
		// class keeps only the first non-null metainfo it is given.
		if (metaInfo != null) {
			super.setMetaInfo(metaInfo);

			if (getLayout() != null) {

				// A flag that is missing or false adds no button; a value that is not a JSON
				// primitive makes getAsBoolean throw.
				if (metaInfo.isJsonObject() && metaInfo.getAsJsonObject().has("refreshable") && metaInfo.getAsJsonObject().get("refreshable").getAsBoolean())
					getLayout().addRefreshButton(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// Clearing the cached response makes getWidgetData fetch again instead
							// of redrawing the old answer; the zero-filled array sends "from" and
							// "to" as 0.
							setResponse(null);
							
							getWidgetData(new long[2]);
						}
					});

				if (metaInfo.isJsonObject() && metaInfo.getAsJsonObject().has("hideable") && metaInfo.getAsJsonObject().get("hideable").getAsBoolean())
					getLayout().addHideButton(this);
			}
		}
	}

	@Override
	public void showWidgetData(final String response) {
		// Parsing and view building run in a posted Runnable, so the views are created on the
		// layout's UI thread rather than on the thread that delivered the response.
		getLayout().post(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					JsonElement json = Session.getInstance().getJsonParser().parse(response);
					
					// Only a JSON object whose "status" is the string "OK" is shown; any other
					// shape, or a data value that is not an object, ends in showError.
					if (json.isJsonObject() && json.getAsJsonObject().has("status") && json.getAsJsonObject().get("status").getAsString().equals("OK")) {				
						JsonElement metaInfo = json.getAsJsonObject().get("metainfo");				
						setMetaInfo(metaInfo);				
						JsonElement data = json.getAsJsonObject().get("data");
					
						if (data != null && data.isJsonObject())
							synchronized (this) {
								// Server types other than "units" and "geo-visits" add no content
								// here.
								if (getServerType().equals("units")) {
									addUnitsTable(getLayout(), data);
								} else if (getServerType().equals("geo-visits")) {
									addGeoVisitsTable(getLayout(), data);
								}
							}
						else
							showError();
					} else
						showError();
				} catch (Exception e) {
					// Catches bad JSON and failures thrown by the table builders, including
					// addGeoVisitsTable, which has no catch of its own.
					e.printStackTrace();
					showError();
				}
			}
		});
	}
	
	private void addUnitsTable(final WidgetLayout widgetLayout, final JsonElement data) {
		try {
			
			// A missing "rows" array makes the size check below throw; the catch logs it and shows
			// the error message.
			final JsonArray allData = data.getAsJsonObject().getAsJsonArray("rows");
			final Context context = widgetLayout.getContext();
			
			if (context != null) {
				synchronized (context) {
					
					LinearLayout itemsLayout = new LinearLayout(context);
					itemsLayout.setOrientation(LinearLayout.VERTICAL);
					
					LinearListView listView = new LinearListView(context);
					listView.setOrientation(LinearListView.VERTICAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					listView.setLayoutParams(lp);
					
					itemsLayout.addView(listView);
					
					// Example: 25 rows give a button whose text is formatted with 25 and a list
					// limited to 10 rows by setLimit; with exactly 10 rows no button is added.
					if (allData.size() > 10) {
						Button buttonShowAll = new Button(context);
						buttonShowAll.setText(context.getString(R.string.show_all_units, allData.size()));
						buttonShowAll.setOnClickListener(new View.OnClickListener() {
							
							// The cast requires the layout's activity to be a
							// MainActionBarActivity; the click swaps in the full units table.
							@Override
							public void onClick(View v) {
								((MainActionBarActivity) getLayout().getActivity()).changeContent(new UnitsTable());
							}
						});
						
						itemsLayout.addView(buttonShowAll);
					}
					
					// The container is handed to the layout before the adapter is set, so the list
					// is filled after it has been attached.
					widgetLayout.contentLoaded(itemsLayout);
					
					UnitsTableAdapter adapter = new UnitsTableAdapter(context, allData);
					adapter.setLimit(10);
					
					listView.setAdapter(adapter);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			showError();
		}		
	}
	
	private void addGeoVisitsTable(final WidgetLayout widgetLayout, final JsonElement data) {
		final JsonArray allData = data.getAsJsonObject().getAsJsonArray("rows");
		
		// Unlike the units table, an empty rows array shows the error message instead of an empty
		// list; a missing array throws into the catch in showWidgetData.
		if (allData.size() < 1)
			showError();
		else {
			final Context context = widgetLayout.getContext();
			
			if (context != null) {
				synchronized (context) {
					
					LinearLayout itemsLayout = new LinearLayout(context);
					itemsLayout.setOrientation(LinearLayout.VERTICAL);
					
					LinearListView listView = new LinearListView(context);
					listView.setOrientation(LinearListView.VERTICAL);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					listView.setLayoutParams(lp);
					
					itemsLayout.addView(listView);
										
					if (allData.size() > 10) {
						Button buttonShowAll = new Button(context);
						buttonShowAll.setText(context.getString(R.string.show_all_geofences, allData.size()));
						buttonShowAll.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								((MainActionBarActivity) getLayout().getActivity()).changeContent(new VisitedGeofencesTable());
							}
						});
						
						itemsLayout.addView(buttonShowAll);
					}
					
					widgetLayout.contentLoaded(itemsLayout);
					
					VisitedGeofencesAdapter adapter = new VisitedGeofencesAdapter(context, allData);
					adapter.setLimit(10);
					
					listView.setAdapter(adapter);
					
				}
			}
		}
	}

}
