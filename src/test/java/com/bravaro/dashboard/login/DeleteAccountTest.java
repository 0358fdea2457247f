/*
 * Deletes accounts from the login list by swiping a row left and answering the confirmation
 * dialog. The tests then check the accounts on the device, the server's view of each token and the
 * list itself. tokenLoginError gives the server's error code for a token: 0 while the token still
 * works and 8 after its account is deleted, so the server side of a delete is checked as well. The
 * cancel, no-network and unreachable-server paths must each keep the account and put the swiped
 * row back.
 */
package com.bravaro.dashboard.login;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Deleting an account by a left swipe and the confirmation dialog. */
public class DeleteAccountTest extends LoginTestBase {

    private LoginActivity listScreen() {
        LoginActivity activity = start(startIntent()).get();
        settle();
        assertTrue(listShown(activity));
        return activity;
    }

    @Test
    public void swipeAndOkDeletesOnServerAndDeviceUntilAddAccountScreen() throws Exception {
        // Each account gets its own token so that the server can show one token revoked while the
        // other still works.
        String aliceToken = freshToken("alice", "alice456");
        String demoToken = freshToken("demo", "demo123");
        addAccount("alice", aliceToken);
        addAccount("demo", demoToken);
        LoginActivity activity = listScreen();

        swipeLeft(activity, 1);
        assertEquals(text(R.string.really_delete_account), dialogMessage(activity, "dialog_tag_ok_cancel"));
        pressDialog(activity, R.id.ok);
        waitFor("demo to be removed", () -> accounts().length == 1);
        assertEquals("alice", accounts()[0].name);
        // After the delete, the deleted account's token gives 8, while the remaining token still
        // gives 0.
        assertEquals(8, tokenLoginError(demoToken));
        assertEquals(0, tokenLoginError(aliceToken));
        assertEquals(1, list(activity).getCount());
        assertTrue(listShown(activity));

        swipeLeft(activity, 0);
        pressDialog(activity, R.id.ok);
        waitFor("alice to be removed", () -> accounts().length == 0);
        assertEquals(8, tokenLoginError(aliceToken));
        settle();
        // With no accounts left, the list gives way to the add-account screen.
        assertFalse(listShown(activity));
        assertTrue(visible(activity, R.id.add_account));
    }

    @Test
    public void cancelAndNoNetworkPutTheRowBack() throws Exception {
        String token = freshToken("alice", "alice456");
        addAccount("alice", token);
        LoginActivity activity = listScreen();

        swipeLeft(activity, 0);
        // The swiped row stays offset while the dialog is open, and cancel brings it back to 0.
        assertNotEquals(0f, rowOffset(activity, 0), 0f);
        pressDialog(activity, R.id.cancel);
        assertEquals(0f, rowOffset(activity, 0), 0f);

        // Without a network, the swipe ends in the no-connection error with no dialog to confirm,
        // and the account and its token stay valid.
        noNetwork();
        swipeLeft(activity, 0);
        assertEquals(text(R.string.no_connection), errorDialog(activity));
        assertEquals(0f, rowOffset(activity, 0), 0f);
        assertEquals(1, accounts().length);
        assertEquals(0, tokenLoginError(token));
        assertEquals(1, list(activity).getCount());
    }

    /** A delete that cannot reach the server keeps the account, says so and brings the row back. */
    @Test
    public void unreachableServerKeepsTheAccount() throws Exception {
        int closedPort;
        // Opening and then closing a socket on port 0 yields a free port that nothing listens on
        // afterwards, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        addAccount("alice", DEMO_TOKEN, "http://127.0.0.1:" + closedPort);
        // Both accounts point at the unreachable server, and the second row is the one deleted.
        addAccount("demo", DEMO_TOKEN, "http://127.0.0.1:" + closedPort);
        LoginActivity activity = start(startIntent()).get();
        settle();
        swipeLeft(activity, 1);
        pressDialog(activity, R.id.ok);
        String error = activity.getString(R.string.error_delete_account, "demo");
        // The toast names the account, the row comes back, and both accounts remain on the device.
        waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the row to come back", () -> list(activity).getCount() == 2);
        assertEquals(2, accounts().length);
    }
}
