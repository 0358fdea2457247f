package com.bravaro.dashboard.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.webkit.WebView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.AccountsShadow;
import com.bravaro.dashboard.testing.AppTestBase;
import com.bravaro.dashboard.testing.Browser;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.jalberix.internal.oauth_android.BravaroAuthenticatorActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void firstStartShowsAddAccount() {
        LoginActivity activity = start(startIntent()).get();
        settle();
        assertTrue(visible(activity, R.id.add_account));
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.splash_logo_container));
    }

    @Test
    public void addAccountSignsInAndOpensDashboard() throws Exception {
        LoginActivity activity = start(startIntent()).get();
        settle();
        activity.findViewById(R.id.add_account).performClick();
        assertNotNull(AccountsShadow.started);
        BravaroAuthenticatorActivity signIn = (BravaroAuthenticatorActivity) AccountsShadow.started.get();
        WebView web = (WebView) signIn.findViewById(android.R.id.copyUrl);
        waitFor("the sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        Browser.signIn(web, "demo", "demo123");
        waitFor("the dashboard", () -> shadowOf(activity).peekNextStartedActivity() != null
                && MainActionBarActivity.class.getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.bravaro_account_type));
        assertEquals(1, accounts.length);
        assertEquals("demo", accounts[0].name);
    }
}
