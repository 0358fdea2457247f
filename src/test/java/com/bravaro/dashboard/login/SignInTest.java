package com.bravaro.dashboard.login;

import android.accounts.AccountManager;
import android.webkit.WebView;

import com.bravaro.core.Session;
import com.bravaro.dashboard.ExceptionHandler;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.AccountsShadow;
import com.bravaro.dashboard.testing.Browser;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.fragments.SplashFragment;
import com.bravaro.dashboard.ui.views.LoginBackgroundDrawable;
import com.jalberix.internal.oauth_android.BravaroAuthenticatorActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the first start, and adding an account through the sign-in page. */
public class SignInTest extends LoginTestBase {

    @Test
    public void firstStartShowsSplashAndAddAccountOnLoginBackground() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        LoginActivity activity = start(startIntent()).get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        settle();
        assertTrue(visible(activity, R.id.add_account));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.splash_logo_container) instanceof SplashFragment);
        assertTrue(activity.findViewById(R.id.linear_container).getBackground() instanceof LoginBackgroundDrawable);
        assertFalse(listShown(activity));
    }

    @Test
    public void addAccountSignsInShowsProgressAndOpensDashboard() throws Exception {
        LoginActivity activity = start(startIntent()).get();
        settle();
        activity.findViewById(R.id.add_account).performClick();
        assertTrue(AccountsShadow.started.get() instanceof BravaroAuthenticatorActivity);
        assertNull(Browser.signIn(signInPage(), "demo", "demo123"));
        waitForDashboard(activity);
        assertNotNull(Session.getInstance().getId());
        assertEquals(1, accounts().length);
        assertEquals("demo", accounts()[0].name);
        String token = AccountManager.get(activity).peekAuthToken(accounts()[0], "token_type_full_access");
        assertEquals(0, tokenLoginError(token));
        assertEquals(0, progressRow(activity));
    }

    /** From the list's "add another account": a wrong password stays on the page; no network, no page. */
    @Test
    public void wrongPasswordStaysOnPageAndNoNetworkShowsNoConnection() throws Exception {
        addAccount("alice", DEMO_TOKEN);
        LoginActivity activity = start(startIntent()).get();
        settle();
        activity.findViewById(R.id.add_another_account).performClick();
        WebView web = signInPage();
        assertTrue(Browser.signIn(web, "demo", "wrong").contains("Invalid user name or password"));
        settle();
        assertFalse(AccountsShadow.started.get().isFinishing());
        assertEquals(1, accounts().length);
        assertFalse(dashboardOpened(activity));

        AccountsShadow.started = null;
        noNetwork();
        activity.findViewById(R.id.add_another_account).performClick();
        settle();
        assertEquals(text(R.string.no_connection), errorDialog(activity));
        assertNull(AccountsShadow.started);
    }
}
