/*
 * Shows the visited geofences table widget for the dashboard's selected date interval. A cached
 * "geo-visits" response is shown when present. Otherwise an auth hash is requested from Session
 * and then used to post the widget data request. The list gets a header row, rebuilt on every
 * fill, above an adapter over data.rows.
 */
package com.bravaro.dashboard.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.adapters.VisitedGeofencesAdapter;
import com.bravaro.dashboard.ui.views.DateIntervalWidgetLayout;
import com.bravaro.dashboard.widgets.Widget;
import com.bravaro.remote.RemoteHttpClient;
import com.bravaro.remote.handlers.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class VisitedGeofencesTable extends Fragment {

    private ListView list;
    private ProgressBar progressBar;
    /**
     * Kept between calls so the next fill can remove the previous header instead of stacking
     * another one.
     */
    private View header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.visited_geofences_dashboard, container, false);
        list = (ListView) rootView.findViewById(R.id.list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // The cache key matches the "type" sent in the request.
        if (Dashboard.getCachedResponse("geo-visits") != null) {
            showListData(Dashboard.getCachedResponse("geo-visits"));
        } else {
            generateAuthHash();
        }

        return rootView;
    }

    private void generateAuthHash() {
        Session.getInstance().createAuthHash(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // A missing or null "authHash", or a fragment left before the answer, requests no
                // data.
                String authHash = Widget.getAuthHash(response);
                if (authHash != null && getActivity() != null) {
                    requestTableData(authHash);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // A failed hash request leaves the progress bar visible, with no message.
                super.onFailure(statusCode, throwable);
            }
        });
    }

    private void requestTableData(String hash) {
        Session session = Session.getInstance();
        Map<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put("sid", session.getId());
        nameValuePairs.put("url", "https://hst-api.bravaro.com");
        nameValuePairs.put("type", "geo-visits");
        nameValuePairs.put("hash", hash);
        // The dashboard's chosen interval, in seconds as the widget sends it.
        long[] interval = DateIntervalWidgetLayout.mTimeInterval.getInterval();
        // Integer division drops the milliseconds. For example, an interval of {1700000000000,
        // 1700086400999} is sent as from "1700000000" and to "1700086400".
        nameValuePairs.put("from", String.valueOf(interval[0] / 1000));
        nameValuePairs.put("to", String.valueOf(interval[1] / 1000));
        nameValuePairs.put("lang", getResources().getString(R.string.lang));
        nameValuePairs.put("ct", "avl_unit");

        RemoteHttpClient.getInstance().post(Constants.dashboardApiUrl + "/widget/data", nameValuePairs, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // showListData posts its own UI work, so the response can be passed straight
                // through from this callback's thread.
                showListData(response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // A failed data request shows no message, and the spinner stays visible.
                super.onFailure(statusCode, throwable);
            }
        });
    }

    public void showListData(String result) {
        final JsonElement element = Session.getInstance().getJsonParser().parse(result);
        // A fragment left before the answer has no activity, and shows nothing.
        final Activity activity = getActivity();
        if (element.isJsonObject() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is cleared before the header changes, because ListView before
                    // API 19 accepts header views only when no adapter is set.
                    list.setAdapter(null);
                    list.removeHeaderView(header);
                    // A fresh header is inflated on each fill, with its two columns labelled in
                    // code.
                    header = LayoutInflater.from(activity)
                            .inflate(R.layout.visited_geofence_table_item, null);
                    ((TextView) header.findViewById(R.id.name)).setText("Geofences");
                    ((TextView) header.findViewById(R.id.visits_count)).setText("Visits");
                    list.addHeaderView(header);
                    // The table rows come from data.rows of the response object.
                    list.setAdapter(new VisitedGeofencesAdapter(activity,
                            element.getAsJsonObject().getAsJsonObject("data")
                                    .getAsJsonArray("rows")));
                    // The spinner is hidden only after the list has its adapter.
                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }
}
