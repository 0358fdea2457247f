/*
 * Base for dashboard widgets: holds a widget's settings, fetches its data and keeps the raw answer
 * for reuse. getWidgetData reuses a cached response when there is one. Otherwise it asks Session
 * for an auth hash, posts the widget parameters to the dashboard API, caches the answer and hands
 * it to the subclass's showWidgetData. setLayout must be called before data is fetched or
 * visibility is read, because those paths use the layout. A failure at either request step ends in
 * showError, which puts a no-data message in place of the content.
 */
package com.bravaro.dashboard.widgets;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.views.WidgetLayout;
import com.bravaro.remote.RemoteHttpClient;
import com.bravaro.remote.handlers.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class Widget implements Comparable<Widget> {
	
	private String mServerType;
	private boolean mIsStatic;
	private String mType;
	private String mCt;
	private JsonObject mFilters;
	private String mTitle;
	private String mId;
	private int mOrder;
	private WidgetLayout mLayout;
	/**
	 * Raw text of the last successful data response; while it is set, getWidgetData redraws from
	 * it without making a request.
	 */
	private String mResponse;
	private JsonElement mMetaInfo;
	/**
	 * Optional; sent as "gid" only when it is not null.
	 */
	private String mGid;
	
	public Widget(String serverType, boolean isStatic, String type, String ct, JsonObject filters, String title, String id, int order) {
		this.mServerType = serverType;
		this.mIsStatic = isStatic;
		this.mType = type;
		this.mCt = ct;
		this.mFilters = filters;
		this.mTitle = title;
		this.mId = id;
		this.mOrder = order;
	}
	
	public String getGid() {
		return mGid;
	}

	public void setGid(String gid) {
		this.mGid = gid;
	}
	
	/**
	 * Is shown widget.
	 */
	public boolean isShowing() {
		// Reads a per-widget flag from the private dashboard preferences, keyed by the prefix plus
		// the widget ID, and defaults to true when it was never stored.
		return getLayout().getActivity().getSharedPreferences(Constants.dashboardSharedPreferences, Activity.MODE_PRIVATE).getBoolean(Constants.widgetIsShowing + getId(), true);
	}
	
	/**
	 * Set widget shows or not
	 * @param value
	 */
	public void setIsShowing(boolean value) {
		// commit writes synchronously on the calling thread, so the flag is stored before this
		// method returns.
		getLayout().getActivity().getSharedPreferences(Constants.dashboardSharedPreferences, Activity.MODE_PRIVATE).edit().putBoolean(Constants.widgetIsShowing + getId(), value).commit();
	}
	
	/**
	 * Set widget layout.
	 */
	public void setLayout(WidgetLayout value) {
		mLayout = value;
		
		// A null layout is stored without setting a title.
		if (mLayout != null)
			mLayout.setTitle(getTitle());
	}
	
	@Override
	public int compareTo(Widget w) {
		// Static widgets come before the others, and two widgets of the same kind compare equal,
		// so a stable sort keeps their existing order; static against non-static gives -1, and the
		// reverse gives 1.
		if (mIsStatic == w.isStatic())
			return 0;		
		else
			return mIsStatic ? -1 : 1;		
	}

	/**
	 * Get server type.
	 */
	public String getServerType() {
		return mServerType;
	}
	
	/**
	 *  Return is widget is static.
	 */
	public boolean isStatic() {
		return mIsStatic;
	}

	/**
	 * Get type
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Get ct.
	 */
	public String getCt() {
		return mCt;
	}

	/**
	 * Get filters.
	 */
	public JsonObject getFilters() {
		return mFilters;
	}

	/**
	 * Get widget server response.
	 */
	public String getResponse() {
		return mResponse;
	}
	
	/**
	 * Get title
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * Get ID.
	 */
	public String getId() {
		return mId;
	}
	
	public int getOrder() {
		return mOrder;
	}
	
	/**
	 * Setup server response
	 * @param value
	 */
	public void setResponse(String value) {
		mResponse = value;
	}
	
	/**
	 * Get information about widget returned by server.
	 */
	public JsonElement getMetaInfo() {
		return mMetaInfo;
	}
	
	protected void setMetaInfo(JsonElement value) {
		// Only the first non-null value is kept; later calls leave it unchanged.
		if (mMetaInfo == null)
			mMetaInfo = value;
	}
	
	/**
	 * Get a widget layout.
	 */
	public WidgetLayout getLayout() {
		return mLayout;
	}
	
	/**
	 * Getting data for widget.
	 * @param interval
	 */
	public void getWidgetData(final long[] interval) {

		// A cached response is shown again without a request; the refresh button clears it first
		// through setResponse(null).
		if (getResponse() != null)
			showWidgetData(getResponse());
		else {
			getLayout().showProgress();
			
			Session.getInstance().createAuthHash(new ResponseHandler() {

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);

					String authHash = getAuthHash(response);
					
					// A missing or null "authHash" shows the error, as a failed call does.
					if (authHash != null) {
						Session session = Session.getInstance();
						
						Map<String, String> params = new HashMap<String, String>();
						params.put("sid", session.getId());
						params.put("url", "https://api-host.example");
						params.put("type", getServerType());
						params.put("hash", authHash);
						// The interval is in milliseconds and is sent in whole seconds by integer
						// division: 90500 becomes "90".
						params.put("from", String.valueOf(interval[0] / 1000));
						params.put("to", String.valueOf(interval[1] / 1000));
						// Without a layout the language falls back to "en"; otherwise it comes
						// from the lang string resource.
						params.put("lang", getLayout() != null ? getLayout().getResources().getString(R.string.lang) : "en");
						params.put("ct", getCt());
						
						if (getGid() != null)
							params.put("gid", getGid());
						
						// Filters are sent as their JSON text from toString.
						if (getFilters() != null)
							params.put("filters", getFilters().toString());
						
						RemoteHttpClient.getInstance().post(Constants.dashboardApiUrl + "/widget/data", params, new ResponseHandler() {
							
							@Override
							public void onSuccess(String response) {
								super.onSuccess(response);
								
								// The response is cached before it is drawn, so a later
								// getWidgetData call reuses it.
								setResponse(response);
								
								showWidgetData(response);
							}
							
							@Override
							public void onFailure(int statusCode, Throwable throwable) {
								super.onFailure(statusCode, throwable);
								
								// A failed data request shows the no-data message and leaves the
								// cache empty, so the next call tries again.
								showError();
							}
						});
					} else {
						showError();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Throwable throwable) {
					super.onFailure(statusCode, throwable);
	
					showError();
				}
			});
		}
	}
	
	/**
	 * Show widget data.
	 */
	public abstract void showWidgetData(String data);

	/**
	 * The auth hash in a createAuthHash answer, or null when the answer has none or a null one.
	 */
	public static String getAuthHash(String response) {
		// Throws when the answer is not JSON or is not a JSON object.
		JsonElement authHash = Session.getInstance().getJsonParser().parse(response).getAsJsonObject().get("authHash");
		return authHash != null && !authHash.isJsonNull() ? authHash.getAsString() : null;
	}

	/**
	 * The response parsed as JSON, or null when it is not JSON.
	 */
	protected static JsonElement parseOrNull(String response) {
		try {
			return Session.getInstance().getJsonParser().parse(response);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected void showError() {
		try {
			// The outer catch covers a null layout, where post cannot be called.
			getLayout().post(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The message view is built on the layout's thread and handed to
						// contentLoaded as the widget's content.
						TextView textView = new TextView(getLayout().getContext());
						// Padding is 20 pixels on each side and text is 20 scaled pixels,
						// centered, in a view that is full width and as tall as its text.
						textView.setPadding(20, 20, 20, 20);
						textView.setText(R.string.no_data_available);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						textView.setLayoutParams(lp);
						textView.setGravity(Gravity.CENTER);
						
						getLayout().contentLoaded(textView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
