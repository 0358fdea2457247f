/*
 * Shows the units table widget. A cached "units" response from Dashboard is shown at once.
 * Otherwise Session creates an auth hash, a widget data request is posted with it, and the list is
 * filled from data.rows. Network callbacks do their UI work through the activity's runOnUiThread
 * and are dropped once the fragment has no activity.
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

import com.google.gson.JsonElement;
import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.adapters.UnitsTableAdapter;
import com.bravaro.dashboard.widgets.Widget;
import com.bravaro.remote.RemoteHttpClient;
import com.bravaro.remote.handlers.ResponseHandler;

import java.util.HashMap;
import java.util.Map;

public class UnitsTable extends Fragment{
    private ListView list;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.units_table_dashboard, container, false);
        list = (ListView) rootView.findViewById(R.id.list);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        // The cache key matches the "type" sent in the request.
        if(Dashboard.getCachedResponse("units") != null){
            showListData(Dashboard.getCachedResponse("units"));
        }    else{
            generateAuthHash();
        }

        return rootView;
    }

    private void generateAuthHash(){
        Session.getInstance().createAuthHash(new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // A missing or null "authHash", or a fragment left before the answer, requests no
                // data.
                String authHash = Widget.getAuthHash(response);
                if(authHash != null && getActivity() != null){
                    requestTableData(authHash);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                // A failed hash request shows nothing, and the progress bar stays visible.
                super.onFailure(statusCode, throwable);
            }
        });
    }

    private void requestTableData(String hash){
        Session session = Session.getInstance();
        Map<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put("sid", session.getId());
        nameValuePairs.put("url", "https://hst-api.bravaro.com");
        nameValuePairs.put("type", "units");
        nameValuePairs.put("hash", hash);
        // The range runs from 0 to now in whole seconds, so it covers all history. For example,
        // 1700000000123 ms becomes "1700000000".
        nameValuePairs.put("from", "0");
        nameValuePairs.put("to", String.valueOf(System.currentTimeMillis()/1000));
        nameValuePairs.put("lang", getResources().getString(R.string.lang));
        nameValuePairs.put("ct", "avl_unit");

        // Unlike the hash step, both outcomes here are handled on the UI thread.
        RemoteHttpClient.getInstance().post(Constants.dashboardApiUrl + "/widget/data", nameValuePairs, new ResponseHandler() {

            @Override
            public void onSuccess(final String response) {
                super.onSuccess(response);
                // The response handler may run off the UI thread; getActivity returns null here if
                // the fragment has detached by then, and nothing is shown.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showListData(response);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is hidden before the toast. The cast requires the host
                            // to be a MainActionBarActivity.
                            progressBar.setVisibility(View.GONE);
                            ((MainActionBarActivity) activity).showToast(activity.getString(R.string.server_not_available));
                        }
                    });
                }
                // The base handler runs after the UI work has been scheduled.
                super.onFailure(statusCode, throwable);
            }
        });
    }

    /**
     * Only a JSON object is shown, and only while the fragment is attached; other responses leave
     * the progress bar visible. The object must hold data.rows as an array.
     */
    private void showListData(String result){
        // Parsing happens on the calling thread. Only the adapter work is posted to the UI thread,
        // so this can be called from either thread.
        final JsonElement element = Session.getInstance().getJsonParser().parse(result);
        if(element.isJsonObject() && getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter is given the rows array itself.
                    UnitsTableAdapter adapter = new UnitsTableAdapter(getActivity(), element.getAsJsonObject().getAsJsonObject("data").getAsJsonArray("rows"));
                    list.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }
}
