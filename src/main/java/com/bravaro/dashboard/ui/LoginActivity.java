/*
 * Decides at startup how a user gets signed in and drives the login screen's animations until a
 * session opens. onCreate picks one of three routes: an auth hash from the start intent, the
 * active stored account, or, with no stored accounts, only the add-account button. login and
 * addAccount go through AccountManager and land in TokenCallback, which takes the token from the
 * result and calls loginToken. loginToken starts the shared Session, and its LoginHandler either
 * opens MainActionBarActivity or reacts to the error code. Every UI change is posted to mHandler
 * as a Runnable, which also shares the splash logo and login container views.
 */
package com.bravaro.dashboard.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.jalberix.internal.oauth_android.BravaroAccountGeneral;
import com.bravaro.core.Session;
import com.bravaro.dashboard.Constants;
import com.bravaro.dashboard.ExceptionHandler;
import com.bravaro.dashboard.R;
import com.bravaro.dashboard.ui.fragments.Dashboard;
import com.bravaro.dashboard.ui.fragments.LoginFragment;
import com.bravaro.dashboard.ui.fragments.SplashFragment;
import com.bravaro.dashboard.ui.utils.UIUtils;
import com.bravaro.dashboard.ui.views.LoginBackgroundDrawable;
import com.bravaro.remote.handlers.ResponseHandler;

/**
 * An activity, which creates new instance of {@link LoginFragment} if need or load {@link Dashboard} if user already
 * authorized.
 */
public class LoginActivity extends FragmentActivity {
    /**
     * Created in onCreate and used to post every fragment and animation change. onDestroy drops
     * its pending runnables.
     */
    private Handler mHandler;

    private AccountManager mAccountManager;
    private String         mAccountType;
    /**
     * Set only from the start intent's extra. While it is non-null, both login and loginToken sign
     * in with the hash instead of a token. The first failure in onCreate's callback sets it back
     * to null.
     */
    private String         mAuthHash;

    /**
     * Adds one LoginFragment (the tag lookup stops a second copy) and moves the splash logo onto
     * the centre of the logo_after_anim placeholder at 0.7 scale. For example, a placeholder with
     * top 200 and bottom 300 and a logo 100 high gives newY = 250 - 50 = 200.
     */
    private Runnable mShowLogin = new Runnable() {
        @Override
        public void run() {
            final Fragment loginFragment = getSupportFragmentManager()
                    .findFragmentByTag(LoginFragment.class.getName());
            if(loginFragment == null) {
                LoginFragment frag = new LoginFragment();
                frag.setArguments(new Bundle());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.login_container, frag,
                                LoginFragment.class.getName()).commitAllowingStateLoss();
                final View logoAfterAnim = findViewById(R.id.logo_after_anim);
                final View splashLogo = findViewById(R.id.splash_logo_container);
                float newY = (logoAfterAnim.getTop() + logoAfterAnim.getBottom()) / 2.f - splashLogo.getHeight() / 2.f;
                // A result of 0, as when none of these views have been laid out and all their
                // edges read zero, waits for the next layout pass. The listener recomputes the
                // position, animates, and removes itself so the move runs only once. The removal
                // method is picked by SDK level because the older name is the only one below Jelly
                // Bean.
                if(newY == 0) {
                    splashLogo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float newY = (logoAfterAnim.getTop() + logoAfterAnim.getBottom()) / 2.f - splashLogo.getHeight() / 2.f;
                            splashLogo.animate().setDuration(500).y(newY).
                                    scaleX(0.7f).scaleY(0.7f).start();
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                splashLogo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                splashLogo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                } else {
                    splashLogo.animate().setDuration(500).y(newY).
                            scaleX(0.7f).scaleY(0.7f).start();
                }
            }
        }
    };

    /**
     * Only acts when a LoginFragment is present. It removes the fragment, centres the logo
     * vertically in linear_container at full scale, and fades the add-account button in from alpha
     * 0. For example, a container 1000 high and a logo 200 high give y = 500 - 100 = 400.
     */
    private Runnable mHideLoginRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentManager fm = getSupportFragmentManager();
            final Fragment loginFragment = fm.findFragmentByTag(LoginFragment.class.getName());
            if(loginFragment != null && loginFragment instanceof LoginFragment) {
                fm.beginTransaction().remove(loginFragment).commitAllowingStateLoss();

                final View splashLogo = findViewById(R.id.splash_logo_container);
                float newY = findViewById(R.id.linear_container).getHeight()/2.f - splashLogo.getHeight()/2.f;
                splashLogo.animate().setDuration(500).y(newY).scaleX(1.f).scaleY(1.f).start();

                final View addAccButtonView = findViewById(R.id.add_account);
                addAccButtonView.setAlpha(0f);
                addAccButtonView.setVisibility(View.VISIBLE);
                addAccButtonView.animate().setDuration(500).alpha(1.f).start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check installs the ExceptionHandler once per process, so a second
        // LoginActivity does not replace one that is already set.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
        }
        setContentView(R.layout.activity_login);
        findViewById(R.id.linear_container).setBackground(new LoginBackgroundDrawable(getResources().getDisplayMetrics().density));

        mHandler = new Handler();
        mAccountManager = AccountManager.get(this);
        mAccountType = getString(R.string.bravaro_account_type);

        // Close previous session if there is.
        Session.getInstance().logout(new ResponseHandler() {});

        // Only on a fresh start. After recreation, the fragment manager restores the fragments and
        // no new login is started.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.splash_logo_container, new SplashFragment())
                    .commitAllowingStateLoss();

            // Shared failure path for the startup logins: on failure it drops the hash and posts
            // the login screen.
            ResponseHandler callback = new ResponseHandler() {
                @Override
                public void onFailure(int errorCode, Throwable reason) {
                    super.onFailure(errorCode, reason);
                    mAuthHash = null; // the login screen's accounts log in with their tokens
                    mHandler.post(mShowLogin);
                }
            };

            // Route order: the intent's hash comes first (login gets a null account), then the
            // app's active account. Stored accounts with none active show the login screen, and no
            // accounts at all show only the add button.
            final String authHash = getIntent().getStringExtra(Constants.BRAVARO_AUTH_HASH_KEY);
            // Store auth hash if it exists
            if (authHash != null) {
                mAuthHash = getIntent().getStringExtra(Constants.BRAVARO_AUTH_HASH_KEY);
                login(null, callback);
            } else {
                final Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
                if (accounts != null && accounts.length > 0) {
                    final Account active = BravaroAccountGeneral.getAppActiveAccount(this, mAccountType);
                    if (active != null) {
                        login(active, callback);
                    } else {
                        mHandler.post(mShowLogin);
                    }
                } else {
                    findViewById(R.id.add_account).setVisibility(View.VISIBLE);
                }
            }
        }

        // Screens that do not use dual pane are locked to portrait.
        if (!getResources().getBoolean(R.bool.prefer_dual_pane)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Crashlytics.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Dashboard.clearWidgets();
        // If no account of this type is left when the activity returns, the login fragment is
        // taken down and the add-account button is shown.
        if (mAccountManager != null) {
            final Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
            if (accounts.length == 0) {
                goToFirstScreen();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every queued runnable, so no fragment transaction or animation runs
        // against a destroyed activity.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A QA URL extra on the start intent replaces the built-in server. addAccount uses this value,
     * as does hash login when the Session has not been initialised.
     */
    public String getServiceUrl() {
        if (getIntent() != null && getIntent().getStringExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_URL) != null) {
            return getIntent().getStringExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_URL);
        } else {
            return "https://hst-api.bravaro.com";
        }
    }

    /**
     * The server the account was signed in on, where alone its token is sent, whatever server the
     * start intent names.
     */
    public String getServiceUrl(Account account) {
        // Falls back to the built-in server when the account stored no URL under
        // KEY_SERVER_URL_EXTRA.
        String url = mAccountManager.getUserData(account, BravaroAccountGeneral.KEY_SERVER_URL_EXTRA);
        return url != null ? url : "https://hst-api.bravaro.com";
    }

    /**
     * Without a network, the callback gets code 4 before the error dialog is shown, and no session
     * is started.
     */
    public void loginToken(String loginName, String token, ResponseHandler callback) {
        if (!isNetworkAvailable()) {
            callback.onFailure(4, null);
            UIUtils.showErrorDialog(this, R.string.no_connection, R.string.login_error_title);
        } else {
            if (getIntent() != null && getIntent().getStringExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL) != null) {
                // Writes a static field, so the override stays in place for the rest of the
                // process.
                Constants.dashboardApiUrl = getIntent().getStringExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL);
            }

            Session session = Session.getInstance();
            // A new Account with the same name and type matches the stored one, so its saved
            // server URL is found without the original Account object.
            session.initSession(getServiceUrl(new Account(loginName, mAccountType)));

            // A hash from the start intent wins over the token the account manager returned.
            if (mAuthHash != null) {
                session.loginAuthHash(mAuthHash, new LoginHandler(loginName, callback));
            } else {
                session.loginToken(token, new LoginHandler(loginName, callback));
            }
        }
    }

    /**
     * The hash route needs no account; the token route needs one. getAuthToken gets this activity
     * so the authenticator can show its own screens, and with a null handler its callback runs on
     * the main thread.
     */
    public void login(Account account, ResponseHandler callback) {
        if (mAuthHash != null) {
            if (getIntent() != null && getIntent().getStringExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL) != null) {
                Constants.dashboardApiUrl = getIntent().getStringExtra(Constants.EXTERNAL_INTENT_EXTRA_QA_DASHBOARD_SERVER_URL);
            }

            // Keeps a server that was already set on the Session instead of replacing it with
            // getServiceUrl().
            if (!Session.getInstance().isInitialized()) {
                Session.getInstance().initSession(getServiceUrl());
            }
            Session.getInstance().loginAuthHash(mAuthHash, new LoginHandler(null, callback));
        } else {
            Bundle options = new Bundle();
            // Unlike addAccount, this passes the built-in server here even when a QA URL was
            // given.
            options.putString("key_base_url_extra", "https://hst-api.bravaro.com");
            // Check the necessity of this code
            mAccountManager.getUserData(account, "key_base_url_extra");
            mAccountManager.getAuthToken(account, "token_type_full_access",
                    options, this, new TokenCallback(callback), null);
        }
    }

    /**
     * Adds a Bravaro account through the account manager.
     */
    public void addAccount(String existingUsername) {
        if (!isNetworkAvailable()) {
            UIUtils.showErrorDialog(this, R.string.no_connection, R.string.login_error_title);
        } else {
            AccountManager mAccountManager = AccountManager.get(this);
            Bundle options = new Bundle();
            options.putString("key_base_url_extra",getServiceUrl());
            options.putString("key_package_extra", getPackageName());
            // Both null and the empty string from the button handler leave out key_exists_user, so
            // the account screen starts with no name filled in.
            if(existingUsername != null && !TextUtils.isEmpty(existingUsername)) {
                options.putString("key_exists_user", existingUsername);
            }
            // TokenCallback gets no result handler but isNew set. Once the account is added, it
            // finds the account's position and shows the login screen with progress on that entry.
            mAccountManager.addAccount(mAccountType, "token_type_full_access",
                    null, options, this, new TokenCallback(null, true), null);
        }
    }

    /**
     * The View parameter fits a click handler. Passing "" means no existing user is offered.
     */
    public void addAccount(View v) {
        addAccount("");
    }

    public void goToFirstScreen() {
        // Posting defers the hide until the main thread finishes its current work, and onDestroy
        // can still cancel it.
        mHandler.post(mHideLoginRunnable);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus() is null when no view has focus, and then there is nothing to hide.
        if(inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when there is no default network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * mPosition is an index into the account array from getAccountsByType. If no LoginFragment
     * exists, one is created with that index under force_account_progress, using the same logo
     * move as mShowLogin. Otherwise the existing fragment is asked to show progress on that entry.
     */
    private class ForceShowLoginWithProgress implements Runnable {

        private int mPosition;

        public ForceShowLoginWithProgress(int position) {
            super();
            mPosition = position;
        }

        @Override
        public void run() {
            Fragment loginFragment = getSupportFragmentManager()
                    .findFragmentByTag(LoginFragment.class.getName());
            if(loginFragment == null) {
                loginFragment = new LoginFragment();
                Bundle forceLoginArgs = new Bundle();
                forceLoginArgs.putInt("force_account_progress", mPosition);
                loginFragment.setArguments(forceLoginArgs);
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.login_container, loginFragment, LoginFragment.class.getName())
                        .commitAllowingStateLoss();
                final View logoAfterAnim = findViewById(R.id.logo_after_anim);
                final View splashLogo = findViewById(R.id.splash_logo_container);
                float newY = (logoAfterAnim.getTop() + logoAfterAnim.getBottom()) / 2.f - splashLogo.getHeight() / 2.f;
                if(newY == 0) {
                    splashLogo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            float newY = (logoAfterAnim.getTop() + logoAfterAnim.getBottom()) / 2.f - splashLogo.getHeight() / 2.f;
                            splashLogo.animate().setDuration(500).y(newY).
                                    scaleX(0.7f).scaleY(0.7f).start();
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                splashLogo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                splashLogo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                } else {
                    splashLogo.animate().setDuration(500).y(newY).
                            scaleX(0.7f).scaleY(0.7f).start();
                }
                // INVISIBLE hides the button but keeps its space in the layout.
                if(findViewById(R.id.add_account).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.add_account).setVisibility(View.INVISIBLE);
                }
            } else {
                ((LoginFragment)loginFragment).showProgress(mPosition);
            }
        }
    }

    /**
     * Handles results from both getAuthToken and addAccount. mCallback is null when it comes from
     * addAccount.
     */
    private class TokenCallback implements AccountManagerCallback<Bundle> {
        private ResponseHandler mCallback;
        private boolean         mIsNew = false;

        public TokenCallback (ResponseHandler callback) {
            super();
            mCallback = callback;
        }

        public TokenCallback (ResponseHandler callback, boolean isNew) {
            this(callback);
            mIsNew = isNew;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // getResult() throws if the request was cancelled or failed. Those cases, and a
                // missing token, all end in the catch block.
                Bundle bnd = result.getResult();
                String userName;
                String token;
                // The token is read from KEY_AUTHTOKEN, then from key_token_extra. If neither is
                // present, the method throws to the catch path.
                token = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                if(token == null) {
                    token = bnd.getString("key_token_extra");
                    if(token == null) {
                        throw new Exception("AuthToken is null");
                    }
                }
                userName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);

                // Only for a new account: the first account whose name matches gets the progress
                // screen. With no match, nothing is posted and the login still goes ahead.
                if(mIsNew) {
                    final Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
                    for(int i = 0; i < accounts.length; i++) {
                        if(accounts[i].name.equals(userName)) {
                            mHandler.post(new ForceShowLoginWithProgress(i));
                            break;
                        }
                    }
                }

                // On failure, the fragment's progress is removed on the UI thread and the login
                // screen is posted. mShowLogin adds nothing if the fragment is already shown.
                loginToken(userName, token, new ResponseHandler(mCallback) {
                    @Override
                    public void onFailure(int errorCode, Throwable reason) {
                        super.onFailure(errorCode, reason);
                        // Hide the progress and show the login screen again
                        final Fragment loginFragment = getSupportFragmentManager()
                                .findFragmentByTag(LoginFragment.class.getName());
                        if(loginFragment != null) {
                            LoginActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((LoginFragment)loginFragment).removeProgress();
                                }
                            });
                        }
                        mHandler.post(mShowLogin);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Any error shows the login screen only if accounts exist. With none, the screen
                // stays on the add-account button.
                final Account[] accounts = mAccountManager.getAccountsByType(mAccountType);
                if(accounts.length > 0) {
                    if(mHandler != null) {
                        mHandler.post(mShowLogin);
                    }
                }
            }
        }
    }

    /**
     * mUserName is null for hash logins. It is used only when code 8 sends the user back to
     * addAccount.
     */
    private class LoginHandler extends ResponseHandler {
        String mUserName;

        public LoginHandler (String login, ResponseHandler handler) {
            super(handler);
            mUserName = login;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is set before finish() so the caller receives RESULT_OK.
                    // CLEAR_TOP removes any activities above an existing MainActionBarActivity.
                    setResult(Activity.RESULT_OK);
                    finish();
                    Intent intent = new Intent(LoginActivity.this, MainActionBarActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, Throwable reason) {
            super.onFailure(errorCode, reason);
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code 8 reopens account adding with the user name filled in, where one is
                    // known. Code 7 shows access_denied, and every other code shows
                    // server_not_available.
                    if (errorCode == 8) {
                        addAccount(mUserName);
                    } else {
                        int errorText;
                        if(errorCode == 7) {
                            errorText = R.string.access_denied;
                        } else {
                            errorText = R.string.server_not_available;
                        }
                        UIUtils.showErrorDialog(LoginActivity.this, errorText,
                                R.string.login_error_title);
                    }
                }
            });
        }
    }
}
