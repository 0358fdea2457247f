package com.bravaro.dashboard.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.ui.views.DateIntervalWidgetLayout;
import com.jalberix.internal.oauth_android.BravaroAccountGeneral;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server, with {@link AccountsShadow} playing
 * Android's account part. Demo users and tokens come from the server's data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AccountsShadow.class})
public abstract class AppTestBase {
    public static final String DEMO_TOKEN = "5e1f0c2a9b7d4e3f8a6c1b0d2e4f6a8c";
    public static final String BLOCKED_TOKEN = "0b10c4edb10c4edb10c4edb10c4edb10";

    protected static StubServer server;

    /** One server for the whole run, as the Session singleton outlives a test class too. */
    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
    }

    /** The app's static state outlives a test; a new start begins from none. */
    @Before
    public void resetAppState() throws Exception {
        Session.getInstance().logout(null);
        Field baseUrl = Session.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(Session.getInstance(), null);
        Dashboard.clearWidgets();
        DateIntervalWidgetLayout.prevPosition = 0;
        DateIntervalWidgetLayout.mTimeInterval = new DateIntervalWidgetLayout.TimeInterval();
        AccountsShadow.started = null;
    }

    protected Intent startIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .putExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_URL, server.baseUrl())
                .putExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL, server.dashboardUrl());
    }

    protected ActivityController<LoginActivity> start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    /** An account as the sign-in activity stores it. */
    protected Account addAccount(String name, String token) {
        return addAccount(name, token, server.baseUrl());
    }

    /** An account signed in on that server. */
    protected Account addAccount(String name, String token, String serverUrl) {
        Account account = new Account(name, RuntimeEnvironment.getApplication().getString(R.string.bravaro_account_type));
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Bundle userData = new Bundle();
        userData.putString(BravaroAccountGeneral.KEY_SERVER_URL_EXTRA, serverUrl);
        am.addAccountExplicitly(account, null, userData);
        am.setAuthToken(account, "token_type_full_access", token);
        return account;
    }

    /** Runs the main looper, and its clock, until the condition holds or 15 s have passed. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The message of the framework dialog shown under that tag, or null when none shows. */
    protected static String dialogMessage(Activity activity, String tag) {
        android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
        View view = dialog == null ? null : dialog.getView();
        return view == null ? null : ((TextView) view.findViewById(R.id.message)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
