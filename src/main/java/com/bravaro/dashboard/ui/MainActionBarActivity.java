/*
 * Hosts the dashboard fragment in content_frame and a widget list drawer that the home button
 * shows or hides by visibility. updateDrawerListAdapter fills the drawer with widget titles. A tap
 * on an entry hides the drawer and scrolls the dashboard to the same position, so the drawer's
 * order must match the dashboard's. changeContent swaps in another fragment on the back stack.
 * onCreate must install the drawer's ArrayAdapter before updateDrawerListAdapter runs, because
 * that method casts it back.
 */
package com.bravaro.dashboard.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.widgets.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the {@link Dashboard} under the action bar, with a drawer listing the widgets that the
 * home button opens. Other screens replace the dashboard through changeContent; Back returns.
 */
public class MainActionBarActivity extends FragmentActivity {

    /**
     * Only the first dashboard gets this tag, so the click handler never finds fragments added by
     * changeContent.
     */
    private static final String DASHBOARD_TAG = "dashboard";

    private ListView mDrawerList;

    /**
     * Reads a boolean resource, so the answer can differ by configuration qualifiers; it is static
     * so that any Context can ask.
     */
    public static boolean isMultiPane(Context context) {
        return context.getResources().getBoolean(R.bool.prefer_dual_pane);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Starts empty; updateDrawerListAdapter clears and refills this same adapter rather than
        // replacing it.
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer hides on every tap, even when there is no dashboard to scroll.
                mDrawerList.setVisibility(View.GONE);
                Fragment dashboard = getSupportFragmentManager().findFragmentByTag(DASHBOARD_TAG);
                // isVisible is false while changeContent's fragment covers the dashboard, so the
                // scroll only happens when the dashboard is on screen.
                if (dashboard != null && dashboard.isVisible()) {
                    ((Dashboard) dashboard).scrollToWidget(position);
                }
            }
        });

        // On recreation the fragment manager restores the tagged dashboard itself; replacing it
        // again would throw away the restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new Dashboard(), DASHBOARD_TAG).commit();
        }
    }

    /**
     * The home button opens and closes the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Any state other than VISIBLE, including INVISIBLE, opens the drawer.
            mDrawerList.setVisibility(mDrawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The drawer lists the widgets' titles in the dashboard's order.
     */
    @SuppressWarnings("unchecked")
    public void updateDrawerListAdapter(List<Widget> widgets) {
        // The cast depends on the ArrayAdapter<String> that onCreate set.
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mDrawerList.getAdapter();
        adapter.clear();
        for (Widget widget : widgets) {
            adapter.add(widget.getTitle());
        }
        // The list redraws with the new titles, and positions now match the order of the widgets
        // list.
        adapter.notifyDataSetChanged();
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the fragment in place of the dashboard; Back brings the dashboard back.
     */
    public void changeContent(Fragment fragment) {
        // Hides the drawer first so it does not cover the new content.
        mDrawerList.setVisibility(View.GONE);
        // The transaction has no tag and a null back-stack name, so Back pops just this replace
        // and shows the dashboard again.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(null)
                .commit();
    }
}
