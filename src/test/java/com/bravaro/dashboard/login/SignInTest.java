/*
 * Robolectric tests of the LoginActivity's first start and of adding an account. Each test starts
 * the activity with startIntent, which points it at the test server. A click on an add button
 * reaches AccountManager.addAccount. AccountsShadow then builds the authenticator's sign-in
 * activity, and Browser.signIn drives its WebView against the server. The tests check the screen,
 * the stored accounts and tokens, the dialogs, or the activity started next, and one also feeds an
 * SSL error to the page's client.
 */
package com.bravaro.dashboard.login;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.bravaro.core.Session;
import com.bravaro.dashboard.ExceptionHandler;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.AccountsShadow;
import com.bravaro.dashboard.testing.Browser;
import com.bravaro.dashboard.ui.LoginActivity;
import com.bravaro.dashboard.ui.fragments.SplashFragment;
import com.bravaro.dashboard.ui.views.LoginBackgroundDrawable;
import com.jalberix.internal.oauth_android.BravaroAccountGeneral;
import com.jalberix.internal.oauth_android.BravaroAuthenticatorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start, and adding an account through the sign-in page. */
public class SignInTest extends LoginTestBase {

    @Test
    public void firstStartShowsSplashAndAddAccountOnLoginBackground() {
        // Clearing the handler first means the check below can only pass if starting the activity
        // installed an ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        LoginActivity activity = start(startIntent()).get();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        settle();
        assertTrue(visible(activity, R.id.add_account));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.splash_logo_container) instanceof SplashFragment);
        assertTrue(activity.findViewById(R.id.linear_container).getBackground() instanceof LoginBackgroundDrawable);
        // With no stored accounts, the account list fragment must not be added.
        assertFalse(listShown(activity));
    }

    @Test
    public void addAccountSignsInShowsProgressAndOpensDashboard() throws Exception {
        LoginActivity activity = start(startIntent()).get();
        settle();
        activity.findViewById(R.id.add_account).performClick();
        // The shadowed addAccount starts the activity from the authenticator's returned intent at
        // once, so the sign-in activity exists right after the click.
        assertTrue(AccountsShadow.started.get() instanceof BravaroAuthenticatorActivity);
        // null means the server answered the form with a redirect, which is how a good sign-in
        // ends.
        assertNull(Browser.signIn(signInPage(), "demo", "demo123"));
        waitForDashboard(activity);
        assertNotNull(Session.getInstance().getId());
        assertEquals(1, accounts().length);
        assertEquals("demo", accounts()[0].name);
        String token = AccountManager.get(activity).peekAuthToken(accounts()[0], "token_type_full_access");
        // The stored full-access token is checked against the server itself; 0 means it still
        // signs in.
        assertEquals(0, tokenLoginError(token));
        // After opening the dashboard, the first row of the list is the one still showing
        // progress.
        assertEquals(0, progressRow(activity));
    }

    /** From the list's "add another account": a wrong password stays on the page; no network, no page. */
    @Test
    public void wrongPasswordStaysOnPageAndNoNetworkShowsNoConnection() throws Exception {
        // One stored account makes the login screen show the list with its add_another_account
        // button.
        addAccount("alice", DEMO_TOKEN);
        LoginActivity activity = start(startIntent()).get();
        settle();
        activity.findViewById(R.id.add_another_account).performClick();
        WebView web = signInPage();
        // A wrong password gets a normal page back instead of a redirect, so signIn returns that
        // page's text.
        assertTrue(Browser.signIn(web, "demo", "wrong").contains("Invalid user name or password"));
        settle();
        assertFalse(AccountsShadow.started.get().isFinishing());
        assertEquals(1, accounts().length);
        assertFalse(dashboardOpened(activity));

        // Clearing started lets the last assertion prove that no sign-in activity was started
        // without network.
        AccountsShadow.started = null;
        noNetwork();
        activity.findViewById(R.id.add_another_account).performClick();
        settle();
        assertEquals(text(R.string.no_connection), errorDialog(activity));
        assertNull(AccountsShadow.started);
    }

    /** The default or API address opens the hosting server's page over HTTPS; a bad certificate can only be cancelled. */
    @Test
    public void defaultServerPageIsHttpsAndABadCertificateIsOnlyCancelled() throws Exception {
        LoginActivity activity = start(startIntent()).get();
        Bundle options = new Bundle();
        // The server option is the API address, yet the page loaded below is the hosting server's
        // login page over HTTPS.
        options.putString(BravaroAccountGeneral.KEY_SERVER_URL_EXTRA, "https://hst-api.bravaro.com");
        AccountManager.get(activity).addAccount(text(R.string.bravaro_account_type), "token_type_full_access", null, options, activity, null, null);
        WebView web = signInPage();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://hosting.bravaro.com/login.html?"));

        List<String> calls = new ArrayList<>();
        // The SSL error is given straight to the page's client, with a handler that records which
        // of its methods gets called; the SslError itself is null.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        }, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getContext().getString(com.jalberix.internal.oauth_android.R.string.notification_error_ssl_cert_invalid),
                shadowOf(dialog).getMessage().toString());
        // A hidden positive button leaves cancel as the only way out of the certificate dialog.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        // Exactly one call, cancel, must reach the handler; any proceed would appear in the list.
        assertEquals(List.of("cancel"), calls);
    }
}
