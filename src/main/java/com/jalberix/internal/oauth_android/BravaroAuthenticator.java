/*
 * Implements the account authenticator. addAccount, getAuthToken with no cached token, and
 * updateCredentials without a package action all return a KEY_INTENT bundle built by signInIntent,
 * which launches BravaroAuthenticatorActivity with the response, token type and options. A cached
 * token is returned directly. A package action stores or clears per-package user data on the
 * account. The only shared state is the context.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The account type's authenticator: new accounts and expired tokens go through
 * {@link BravaroAuthenticatorActivity}; updateCredentials with a package action binds an account
 * to an app (user data under the app's package name) or releases it.
 */
public class BravaroAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used for AccountManager lookups, the sign-in intent and the label string.
     */
    private final Context mContext;

    public BravaroAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * The intent carries what the sign-in activity reads; the options are never null there.
     */
    private Bundle signInIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                Bundle options, String existingUser) {
        // When options are given, the same bundle is reused, so KEY_EXISTS_USER is written into
        // the caller's bundle.
        Bundle extras = options != null ? options : new Bundle();
        if (existingUser != null) {
            // Only getAuthToken and updateCredentials pass a user name; addAccount passes null.
            extras.putString(BravaroAccountGeneral.KEY_EXISTS_USER, existingUser);
        }
        Intent intent = new Intent(mContext, BravaroAuthenticatorActivity.class);
        // The sign-in activity must read these extras under the same key names.
        intent.putExtra("accountType", accountType);
        intent.putExtra(BravaroAccountGeneral.KEY_TOKEN_TYPE_EXTRA, authTokenType);
        intent.putExtra(BravaroAccountGeneral.KEY_OPTIONS_EXTRA, extras);
        // Carrying the response lets the activity report its result back to AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // A result holding KEY_INTENT tells AccountManager to start that activity instead of
        // finishing with a token.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    /**
     * Name and type identify the account in every successful result built here.
     */
    private static Bundle accountResult(Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // requiredFeatures is ignored, and no existing user is named.
        return signInIntent(response, accountType, authTokenType, options, null);
    }

    /**
     * The stored token when there is one, else the sign-in page for that user.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken reads only the cached token and does no sign-in.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        // An empty token is treated the same as null: both lead to the sign-in page for that
        // account.
        if (TextUtils.isEmpty(token)) {
            return signInIntent(response, account.type, authTokenType, options, account.name);
        }
        Bundle result = accountResult(account);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    /**
     * With a package action, binds (1) or releases (0) the account for the package named in the
     * options; without one, asks for the credentials again.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        if (options == null || !options.containsKey(BravaroAccountGeneral.KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA)) {
            return signInIntent(response, account.type, authTokenType, options, account.name);
        }
        String packageName = options.getString(BravaroAccountGeneral.KEY_PACKAGE_EXTRA);
        // Any action value other than CREDENTIALS_PACKAGE_ACTION_ADD counts as a release.
        boolean add = options.getInt(BravaroAccountGeneral.KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA)
                == BravaroAccountGeneral.CREDENTIALS_PACKAGE_ACTION_ADD;
        // A bind stores the current time in ms as a string under the package name; a release
        // stores null under it.
        AccountManager.get(mContext).setUserData(account, packageName, add ? String.valueOf(System.currentTimeMillis()) : null);
        Bundle result = accountResult(account);
        // Success is reported whenever the user data call returns.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Property editing is not offered; callers get the exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Returns no bundle; no credential check is done here.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Every token type gets the same label.
        return mContext.getString(R.string.label);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports false for any feature list, even an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
