/*
 * Tracks which account of a given type is active for the calling app, plus the extra keys and
 * values sent to the account's authenticator. An account counts as active when its AccountManager
 * user data under this app's package name is non-empty. Changes are requested through
 * updateCredentials, with a package-action extra of REMOVE or ADD and the package name. Adding
 * always removes the current active account first, and issues the ADD request only from the
 * removal callback.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class BravaroAccountGeneral {

    public static final String BRAVARO_ACCOUNT_SHARED_PREFS = "bravaro_account_shared_prefs";

    public static final String KEY_ACCESS_TYPE_EXTRA = "key_access_type_extra";
    public static final String KEY_TOKEN_TYPE_EXTRA = "key_token_type_extra";
    public static final String KEY_DURATION_EXTRA = "key_duration_extra";
    public static final String KEY_SERVER_URL_EXTRA = "key_base_url_extra";
    public static final String KEY_CLIENT_ID_EXTRA = "key_client_id_extra";
    public static final String KEY_TOKEN_EXTRA = "key_token_extra";
    public static final String KEY_OPTIONS_EXTRA = "key_options_extra";
    public static final String KEY_ACTIVATION_TIME_EXTRA = "key_activation_time_extra";

    public static final String KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA = "key_credentials_package_action_extra";
    public static final String KEY_CREDENTIALS_ACCOUNT_CREATION_TIME_EXTRA = "key_credentials_account_creation_time_extra";
    public static final String KEY_CREDENTIALS_ACCOUNT_CREATOR_PACKAGE_EXTRA = "key_credentials_account_creator_package_extra";
    public static final String KEY_PACKAGE_EXTRA = "key_package_extra";
    public static final String KEY_EXISTS_USER = "key_exists_user";

    public static final String TOKEN_TYPE_FULL_ACCESS = "token_type_full_access";

    /**
     * Values carried under KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA to tell the authenticator which
     * change is requested.
     */
    public static final int CREDENTIALS_PACKAGE_ACTION_REMOVE = 0;
    public static final int CREDENTIALS_PACKAGE_ACTION_ADD = 1;

    public static final String RESULT_INTENT_NAME = "com.jalberix.auth-token";


    /**
     * Returns the first account, in getAccountsByType order, whose user data under this package
     * name is non-null and non-empty. Returns null when there is none, including when no accounts
     * of that type exist.
     */
    public static Account getAppActiveAccount(Context context, String accountType) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(accountType);
        for (Account account : accounts) {
            String authorized = accountManager.getUserData(account, context.getPackageName());
            if ((authorized != null) && (!authorized.isEmpty())) {
                return account;
            }
        }
        return null;
    }

    /**
     * The ADD request runs only inside the removal callback, so it is sent after the REMOVE
     * request finishes. The removal's result is ignored, and the caller's callback receives only
     * the add result.
     */
    public static void addAppActiveAccount(final Activity activity, final Account account, String accountType, final AccountManagerCallback<Bundle> callback) {
        removeAppActiveAccount(activity, accountType, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
                Bundle extra = new Bundle();
                extra.putInt(KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA, CREDENTIALS_PACKAGE_ACTION_ADD);
                extra.putString(KEY_PACKAGE_EXTRA, activity.getPackageName());
                // Passing the activity lets the authenticator start its own screen. With a null
                // handler, AccountManager delivers the callback on the main thread.
                AccountManager.get(activity).updateCredentials(account, TOKEN_TYPE_FULL_ACCESS, extra, activity, callback, null);

            }
        });
    }

    /**
     * With a null callback, the result of the add is never delivered.
     */
    public static void addAppActiveAccount(final Activity activity, final Account account, String accountType) {
        addAppActiveAccount(activity, account, accountType, null);
    }

    /**
     * With no active account, the callback runs at once with a null future, so callbacks must
     * accept a null argument.
     */
    public static void removeAppActiveAccount(Activity activity, String accountType, AccountManagerCallback<Bundle> callback) {
        Account account = getAppActiveAccount(activity, accountType);
        if (account != null) {
            Bundle extra = new Bundle();
            extra.putInt(KEY_CREDENTIALS_PACKAGE_ACTION_EXTRA, CREDENTIALS_PACKAGE_ACTION_REMOVE);
            extra.putString(KEY_PACKAGE_EXTRA, activity.getPackageName());
            AccountManager.get(activity).updateCredentials(account, TOKEN_TYPE_FULL_ACCESS, extra, activity, callback, null);
        } else {
            if (callback != null) {
                callback.run(null);
            }
        }
    }

}
