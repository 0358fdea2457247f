/*
 * Logs in through LoginActivity against the test server, either with accounts added to the account
 * manager or with an auth hash passed in the start intent. listScreen starts the activity and
 * asserts that the account list is shown without the add-account button. tapFailing builds on it:
 * it taps the first row and waits until the list is enabled again with no row in progress, which
 * marks a failed login. The tests then check the active account, the session id, the sign-in page
 * and the error dialogs.
 */
package com.bravaro.dashboard.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.webkit.WebView;

import com.bravaro.core.Session;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.AccountsShadow;
import com.bravaro.dashboard.testing.Browser;
import com.bravaro.dashboard.ui.LoginActivity;
import com.jalberix.internal.oauth_android.BravaroAccountGeneral;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in by a listed account or an auth hash, and the start with an active account. */
public class AccountLoginTest extends LoginTestBase {
    /**
     * A token that fails to log in, as tapFailing expects.
     */
    private static final String UNKNOWN_TOKEN = "ffffffffffffffffffffffffffffffff";

    private LoginActivity listScreen(Intent intent) {
        LoginActivity activity = start(intent).get();
        settle();
        assertTrue(listShown(activity));
        assertFalse(visible(activity, R.id.add_account));
        return activity;
    }

    /** Taps the row, waits for the login to fail and checks that its progress is cleared. */
    private LoginActivity tapFailing(Intent intent) {
        LoginActivity activity = listScreen(intent);
        tapRow(activity, 0);
        // A progressRow of -1 means no row shows progress; the list being enabled is checked as
        // well, so the wait covers the end of the whole attempt.
        waitFor("the login to fail", () -> list(activity).isEnabled() && progressRow(activity) == -1);
        assertFalse(dashboardOpened(activity));
        return activity;
    }

    @Test
    public void tapAccountMakesItActiveOpensDashboardAndNextStartLogsInAtOnce() {
        addAccount("alice", UNKNOWN_TOKEN);
        addAccount("demo", DEMO_TOKEN);
        LoginActivity activity = listScreen(startIntent());
        // Row 1 is the second account added, and its row is expected to show progress right away,
        // before the dashboard opens.
        tapRow(activity, 1);
        assertEquals(1, progressRow(activity));
        waitForDashboard(activity);
        // The active account is set asynchronously, so the condition is retried rather than read
        // once.
        waitFor("demo to become active", () -> BravaroAccountGeneral.getAppActiveAccount(activity, accounts()[0].type) != null);
        assertEquals("demo", BravaroAccountGeneral.getAppActiveAccount(activity, accounts()[0].type).name);

        // With an active account, a new start must reach the dashboard without ever showing the
        // list.
        LoginActivity next = start(startIntent()).get();
        waitForDashboard(next);
        assertNotNull(Session.getInstance().getId());
        assertFalse(listShown(next));
        assertFalse(visible(next, R.id.add_account));
    }

    @Test
    public void unknownTokenReopensSignInForThatUser() throws Exception {
        addAccount("alice", UNKNOWN_TOKEN);
        LoginActivity activity = tapFailing(startIntent());
        WebView web = signInPage();
        // The sign-in page is loaded for the failing account's user, which is passed as the last
        // query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&user=alice"));
        assertNull(Browser.signIn(web, "alice", "alice456"));
        waitForDashboard(activity);
        // Signing in again leaves a single account, so no second account was added for the same
        // user.
        assertEquals(1, accounts().length);
    }

    @Test
    public void blockedUserShowsAccessDeniedOtherErrorsServerNotAvailable() {
        Account blocked = addAccount("blocked", BLOCKED_TOKEN);
        assertEquals(text(R.string.access_denied), errorDialog(tapFailing(startIntent())));
        AccountManager.get(RuntimeEnvironment.getApplication())
                .setUserData(blocked, BravaroAccountGeneral.KEY_SERVER_URL_EXTRA, server.baseUrl() + "/gone");
        assertEquals(text(R.string.server_not_available), errorDialog(tapFailing(startIntent())));
    }

    /** The token goes to the server the account signed in on, not to one another app's start names. */
    @Test
    public void listedAccountLogsInOnItsOwnServerWhateverTheStartIntentNames() {
        addAccount("demo", DEMO_TOKEN);
        // The start intent names a missing path, yet the login succeeds, which shows that the
        // account's stored server is used.
        LoginActivity activity = listScreen(startIntent().putExtra("qa_url", server.baseUrl() + "/gone"));
        tapRow(activity, 0);
        waitForDashboard(activity);
    }

    @Test
    public void authHashStartLogsInAndBadHashFallsBackToLoginWhereAccountsLogIn() throws Exception {
        // A session id from token_login is exchanged for a hash with create_hash, and the activity
        // then receives that hash in its start intent.
        String sid = api("token_login", "token", DEMO_TOKEN).get("sid").getAsString();
        String hash = api("create_hash", "sid", sid).get("authHash").getAsString();
        LoginActivity activity = start(startIntent().putExtra("bravaro_auth_hash_key", hash)).get();
        waitForDashboard(activity);
        assertNotNull(Session.getInstance().getId());
        assertEquals(0, accounts().length);

        addAccount("alice", UNKNOWN_TOKEN);
        addAccount("demo", DEMO_TOKEN);
        // Prefixing "no" makes the hash invalid, so the start must fall back to the account list.
        LoginActivity bad = start(startIntent().putExtra("bravaro_auth_hash_key", "no" + hash)).get();
        waitFor("the login screen", () -> listShown(bad));
        assertFalse(dashboardOpened(bad));
        settle();
        tapRow(bad, 1); // the failed hash is forgotten: demo logs in with its token
        waitForDashboard(bad);
    }
}
