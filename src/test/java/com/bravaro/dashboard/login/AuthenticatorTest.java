/*
 * Calls the two authenticator services as the account system does, through the
 * IAccountAuthenticator binder, and records each reply in an Answer. For addAccount, and for
 * getAuthToken on an account with no token, the reply must be an intent to
 * BravaroAuthenticatorActivity that carries the token type and an options bundle. For an account
 * with a stored token, the reply is the token itself. updateCredentials with the package actions
 * sets and clears the app's active account.
 */
package com.bravaro.dashboard.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.bravaro.dashboard.testing.AccountsShadow;
import com.jalberix.internal.oauth_android.BravaroAccountGeneral;
import com.jalberix.internal.oauth_android.BravaroAuthenticatorActivity;
import com.jalberix.internal.oauth_android.BravaroAuthenticatorService;
import com.jalberix.internal.oauth_android.BravaroAuthenticatorServiceLocal;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The authenticator services as Android calls them, through their binders. */
public class AuthenticatorTest extends LoginTestBase {
    private static final String TOKEN_TYPE = BravaroAccountGeneral.TOKEN_TYPE_FULL_ACCESS;

    /** Records what the authenticator answers. */
    private static class Answer extends IAccountAuthenticatorResponse.Stub {
        Bundle bundle;

        @Override
        public void onResult(Bundle result) {
            bundle = result;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        }

        /**
         * If no result arrived, bundle is null and this throws; otherwise it checks the target
         * activity, the full-access token type and the presence of the options.
         */
        Intent intent() {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            assertEquals(BravaroAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(TOKEN_TYPE, intent.getStringExtra(BravaroAccountGeneral.KEY_TOKEN_TYPE_EXTRA));
            assertNotNull(intent.getBundleExtra(BravaroAccountGeneral.KEY_OPTIONS_EXTRA));
            return intent;
        }
    }

    /**
     * Builds options for updateCredentials: the add or remove action and this app's package name.
     */
    private static Bundle packageAction(int action) {
        Bundle options = new Bundle();
        options.putInt(BravaroAccountGeneral.KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA, action);
        options.putString(BravaroAccountGeneral.KEY_PACKAGE_EXTRA, RuntimeEnvironment.getApplication().getPackageName());
        return options;
    }

    @Test
    public void bothServicesGiveSignInForNewAccountsAndStoredTokenOrSignInForOld() throws Exception {
        Account demo = addAccount("demo", DEMO_TOKEN);
        Account alice = new Account("alice", demo.type);
        // The second account is added with no password and no user data, so getAuthToken has
        // nothing stored for it.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(alice, null, null);
        // The same expectations are checked against both service classes.
        for (Class<? extends Service> service : List.of(BravaroAuthenticatorService.class, BravaroAuthenticatorServiceLocal.class)) {
            IAccountAuthenticator authenticator = AccountsShadow.bind(service);
            Answer added = new Answer();
            authenticator.addAccount(added, demo.type, TOKEN_TYPE, null, new Bundle());
            assertEquals(demo.type, added.intent().getStringExtra("accountType"));

            Answer stored = new Answer();
            authenticator.getAuthToken(stored, demo, TOKEN_TYPE, new Bundle());
            assertEquals(DEMO_TOKEN, stored.bundle.getString(AccountManager.KEY_AUTHTOKEN));
            assertEquals("demo", stored.bundle.getString(AccountManager.KEY_ACCOUNT_NAME));

            Answer missing = new Answer();
            authenticator.getAuthToken(missing, alice, TOKEN_TYPE, new Bundle());
            // The sign-in intent names the existing user under KEY_EXISTS_USER in its options.
            assertEquals("alice", missing.intent().getBundleExtra(BravaroAccountGeneral.KEY_OPTIONS_EXTRA)
                    .getString(BravaroAccountGeneral.KEY_EXISTS_USER));
        }
    }

    @Test
    public void updateCredentialsBindsAndUnbindsTheAccountForThePackage() throws Exception {
        Account demo = addAccount("demo", DEMO_TOKEN);
        IAccountAuthenticator authenticator = AccountsShadow.authenticator();

        Answer bound = new Answer();
        authenticator.updateCredentials(bound, demo, TOKEN_TYPE, packageAction(BravaroAccountGeneral.CREDENTIALS_PACKAGE_ACTION_ADD));
        // The add reply must report success, and the account becomes the app's active one.
        assertEquals(true, bound.bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(demo, BravaroAccountGeneral.getAppActiveAccount(RuntimeEnvironment.getApplication(), demo.type));

        // The remove reply goes unchecked; only its effect on the active account is asserted.
        authenticator.updateCredentials(new Answer(), demo, TOKEN_TYPE, packageAction(BravaroAccountGeneral.CREDENTIALS_PACKAGE_ACTION_REMOVE));
        assertNull(BravaroAccountGeneral.getAppActiveAccount(RuntimeEnvironment.getApplication(), demo.type));
    }
}
