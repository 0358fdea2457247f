/*
 * Runs an Android account-authenticator login screen that shows a server's OAuth login page in a
 * WebView and turns the final redirect into a system account. onCreate picks the server URL from
 * the intent options, saved preferences or a default. loadPage then has getServerUrls build the
 * login and redirect URLs on a worker thread, and Callback reports them back on the UI thread.
 * OAuthWebViewClient watches navigations; when a URL begins with the redirect address it extracts
 * the token and user name, stores them in AccountManager, sets the authenticator result and
 * finishes. Address and page-load failures show a dialog; page errors also offer a retry.
 */
package com.jalberix.internal.oauth_android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BravaroAuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Shared by the invalid-address dialog in loadPage and the page-error dialog in
     * OAuthWebViewClient, so that a new dialog is only built when none is showing.
     */
    private AlertDialog mAlertDialog;
    protected WebView mWebView;
    private EditText mServerUrlEditText;
    private View mProgressView;
    /**
     * Read and rewritten by the worker thread in getServerUrls and by the UI thread, and also
     * written into the account's user data once login succeeds.
     */
    private String mServerUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);
        // For this one client package the base URL is forced to the hosting address, whatever the
        // caller passed.
        if ("com.jalberix.bravaro_client_new".equals(getIntent().getBundleExtra("key_options_extra").getString("key_package_extra")))
            getIntent().getBundleExtra("key_options_extra").putString("key_base_url_extra", "https://hosting.bravaro.com");
        // Lookup order is the base URL in the options bundle, then the value saved in shared
        // preferences, then the hosting address.
        mServerUrl = getIntent().getBundleExtra("key_options_extra").getString("key_base_url_extra",
                this.getSharedPreferences("bravaro_account_shared_prefs", MODE_PRIVATE).getString("key_base_url_extra", "https://hosting.bravaro.com"));
        // The API host is swapped for the hosting host, because the login page is loaded from the
        // hosting site.
        if (mServerUrl != null && mServerUrl.equals("https://hst-api.bravaro.com"))
            mServerUrl = "https://hosting.bravaro.com";

        mProgressView = findViewById(R.id.progress);
        mWebView = (WebView) findViewById(android.R.id.copyUrl);
        mServerUrlEditText = (EditText) findViewById(R.id.server_url);
        mServerUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter, Done or Go applies the typed address; returning false leaves the
                // keyboard's own handling of the action in place.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO) {
                    updateServerUrl(v);
                }
                return false;
            }
        });
        // The server field is only shown when userCanChangeServer allows it, and that method
        // returns false.
        if (userCanChangeServer()) {
            findViewById(R.id.server_url_container).setVisibility(View.VISIBLE);
        }
        // The login page is loaded only when a server URL is known.
        if (mServerUrl != null) {
            mServerUrlEditText.setText(mServerUrl);
            loadPage();
        }
    }

    private boolean userCanChangeServer() {
        return false;
    }

    private void loadPage() {
        try {
            mProgressView.setVisibility(View.VISIBLE);
            mWebView.getSettings().setJavaScriptEnabled(true);
            // setSavePassword is only applied below API 18, so on those older releases the WebView
            // does not offer to store passwords typed into the login form.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                mWebView.getSettings().setSavePassword(false);
            mWebView.clearCache(true);
            // The WebView stays hidden until onPageFinished reveals it, and only if no load error
            // cleared canShowPage.
            mWebView.setVisibility(View.INVISIBLE);
            getServerUrls(new Callback() {
                @Override
                public void onServerUrlResolved(final String urlToLoad, final String redirectUrl, final String pageContent) {
                    // The callback arrives on the worker thread started by getServerUrls, so all
                    // view and dialog work is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any null argument means no usable login URL was produced; the
                            // invalid-address dialog appears unless one is already showing.
                            if (urlToLoad == null || redirectUrl == null || pageContent == null) {
                                if (mAlertDialog == null || (mAlertDialog != null && !mAlertDialog.isShowing())) {
                                    mProgressView.setVisibility(View.INVISIBLE);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BravaroAuthenticatorActivity.this)
                                            .setMessage(R.string.invalid_server_address)
                                            .setCancelable(false)
                                            .setNegativeButton(android.R.string.ok, null);
                                    mAlertDialog = builder.create();
                                    try {
                                        mAlertDialog.show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // A fresh client is installed on every load, so redirect detection
                                // uses the redirect URL for the current server and canShowPage
                                // starts out true again.
                                mWebView.setWebViewClient(new OAuthWebViewClient(redirectUrl));
                                mWebView.loadUrl(urlToLoad);
                                mServerUrlEditText.setText(mServerUrl);
                                mWebView.requestFocus();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // If setting up the load throws, the activity ends with a cancelled result instead of
            // being left showing nothing.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void updateServerUrl(View view) {
        // The keyboard is hidden only while the view is attached to a window; the typed text is
        // then taken as the new server and the page is reloaded.
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        mServerUrl = mServerUrlEditText.getText().toString();
        loadPage();
    }

    private void getServerUrls(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Two language codes are rewritten before being placed in the lang parameter: sr
                // becomes rs and et becomes ee.
                String lng = Locale.getDefault().getLanguage();
                if (lng.equals("sr"))
                    lng = "rs";
                else if (lng.equals("et"))
                    lng = "ee";
                // The six placeholders are filled by getUrlPair in this order: server, encoded
                // client id, access type, encoded redirect URL, activation time and duration; lang
                // is joined in before formatting.
                String url = "%s/login.html?client_id=%s&access_type=%d&redirect_uri=%s&activation_time=%d&lang=" + lng + "&duration=%d&flags=1";

                Bundle options = getIntent().getBundleExtra("key_options_extra");
                if (options == null)
                    options = new Bundle();
                // Default client id is the manufacturer with its first letter uppercased, a space
                // and the model, so acme and X1 give "Acme X1".
                String clientId = options.getString("key_client_id_extra", new StringBuilder()
                        .append(Character.toUpperCase(Build.MANUFACTURER.charAt(0))).append(Build.MANUFACTURER.substring(1))
                        .append(" ").append(Build.MODEL).toString());
                int accessType = options.getInt("key_access_type_extra", -1);
                int activationTime = options.getInt("key_activation_time_extra", 0);
                // Default duration is 86400 * 10 = 864000, which is ten days when counted in
                // seconds.
                int duration = options.getInt("key_duration_extra", 86400 * 10);

                if (userCanChangeServer()) {
                    Map<String, Pair<String, String>> urls = new LinkedHashMap<>();
                    if (mServerUrl.endsWith("/"))
                        mServerUrl = mServerUrl.substring(0, mServerUrl.length() - 1);
                    if (mServerUrl.startsWith("http://") || mServerUrl.startsWith("https://")) {
                        urls.put(mServerUrl, getUrlPair(url, clientId, accessType, activationTime, duration, options, mServerUrl));
                    } else {
                        if (mServerUrl.startsWith("www."))
                            mServerUrl = mServerUrl.replaceFirst("(www.)", "");
                        urls.put("http://" + mServerUrl, getUrlPair(url, clientId, accessType, activationTime, duration, options, "http://" + mServerUrl));
                        urls.put("https://" + mServerUrl, getUrlPair(url, clientId, accessType, activationTime, duration, options, "https://" + mServerUrl));
                    }

                    for (Map.Entry<String, Pair<String, String>> entry : urls.entrySet()) {
                        String content = getContent(entry.getValue().first);
                        if (content != null && content.contains("action=\"oauth.html")) {
                            mServerUrl = entry.getKey();
                            BravaroAuthenticatorActivity.this.getSharedPreferences("bravaro_account_shared_prefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("key_base_url_extra", mServerUrl)
                                    .commit();
                            callback.onServerUrlResolved(entry.getValue().first, entry.getValue().second, content);
                            return;
                        }
                    }
                    callback.onServerUrlResolved(null, null, null);
                } else {
                    // With server changes disabled, no page is fetched in advance; the empty
                    // content string is non-null, so the UI callback goes straight to loading.
                    Pair<String, String> pair = getUrlPair(url, clientId, accessType, activationTime, duration, options, mServerUrl);
                    callback.onServerUrlResolved(pair.first, pair.second, "");
                }
            }
        }).start();
    }

    private static Pair<String, String> getUrlPair(String url, String clientId, int accessType, int activationTime, int duration, Bundle options, String serverUrl) {
        String redirectUrl = String.format(Locale.US, "%s/checker.html", serverUrl);
        String urlToLoad = null;
        try {
            urlToLoad = String.format(Locale.US, url,
                    serverUrl,
                    URLEncoder.encode(clientId, "utf-8"),
                    accessType,
                    URLEncoder.encode(redirectUrl, "utf-8"),
                    activationTime,
                    duration);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String user = options.getString("key_exists_user");
        if (user != null) {
            urlToLoad += "&user=" + (user.contains("\\") ? user.split("\\\\")[0] : user);
        }
        return new Pair<>(urlToLoad, redirectUrl);
    }

    /**
     * Fetches a page body with its lines joined and no separators. Any failure, such as a bad URL
     * or an I/O error, gives null.
     */
    private String getContent(String urlToLoad) {
        try {
            URL serverUrl = new URL(urlToLoad);
            URLConnection urlConnection = serverUrl.openConnection();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder stringBuilder = new StringBuilder();
            String inputLine;
            while ((inputLine = bufferedReader.readLine()) != null)
                stringBuilder.append(inputLine);
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getServerUrls calls this once per run, from its worker thread.
     */
    private interface Callback {
        void onServerUrlResolved(String urlToLoad, String redirectUrl, String pageContent);
    }

    private class OAuthWebViewClient extends WebViewClient {
        /**
         * Volatile because processUrl is called from both shouldOverrideUrlLoading and
         * onPageStarted; this flag keeps the account from being created twice for one redirect.
         */
        private volatile boolean isTokenReceived = false;
        private String mRedirectUrl;
        /**
         * Cleared by onReceivedError so that onPageFinished keeps an error page hidden, and set
         * again when the next navigation is allowed.
         */
        boolean canShowPage = true;

        OAuthWebViewClient(String redirectUrl) {
            mRedirectUrl = redirectUrl;
        }

        /**
         * Returns true only the first time a URL starting with the redirect address is seen. For
         * ".../checker.html?access_token=abc&user_name=user1" the token is "abc" and the account
         * name is "user1".
         */
        private boolean processUrl(String url) {
            if (url.startsWith(mRedirectUrl) && !isTokenReceived) {
                Intent data = new Intent("com.jalberix.auth-token");
                Uri uri = Uri.parse(url);
                // The regex on the raw URL is tried first; the parsed query parameter is used only
                // when it finds no match.
                String token = getAccessToken(url);
                if (token.isEmpty()) {
                    token = uri.getQueryParameter("access_token");
                }
                // The whole decoded URL is kept only until the text after "user_name=" is cut out,
                // ending at the next "&" if there is one.
                String accountName = uri.toString();
                try {
                    accountName = URLDecoder.decode(uri.toString(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                accountName = accountName.substring(accountName.indexOf("user_name=") + "user_name=".length());
                if (accountName.contains("&"))
                    accountName = accountName.split("&")[0];
                if (userCanChangeServer()) {
                    accountName += "\\" + mServerUrl;
                }
                // The account type comes from the intent's accountType extra, which is also echoed
                // in the reply.
                Account account = new Account(accountName, getIntent().getStringExtra("accountType"));
                AccountManager am = AccountManager.get(getBaseContext());
                Bundle userdata = new Bundle();
                // The requesting package falls back to this app's own package name; the creation
                // time is stored both under that package name and under a fixed key.
                String packageName = getIntent().getBundleExtra("key_options_extra").getString("key_package_extra");
                if (packageName == null) {
                    packageName = getPackageName();
                }
                long accountCreationTime = System.currentTimeMillis();
                userdata.putString("key_base_url_extra", mServerUrl);
                userdata.putString(packageName, String.valueOf(accountCreationTime));

                userdata.putString("key_credentials_account_creator_package_extra", packageName);
                userdata.putString("key_credentials_account_creation_time_extra", String.valueOf(accountCreationTime));


                // The account is added with no password; the token is stored separately under the
                // token type the caller requested.
                am.addAccountExplicitly(account, null, userdata);
                am.setAuthToken(account, getIntent().getStringExtra("key_token_type_extra"), token);

                Bundle reply = new Bundle();
                reply.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                reply.putString(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra("accountType"));
                reply.putString(AccountManager.KEY_AUTHTOKEN, token);
                reply.putString("key_token_extra", token);
                // AccountAuthenticatorActivity passes this bundle back to the AccountManager
                // request when the activity finishes.
                setAccountAuthenticatorResult(reply);
                setResult(RESULT_OK, data);
                finish();
                // Set after finish() is called; any later redirect callback then does nothing.
                isTokenReceived = true;
                return true;
            }
            return false;
        }

        private String getAccessToken(String url) {
            Pattern pattern = Pattern.compile("access_token=(\\w+)");
            Matcher matcher = pattern.matcher(url);
            return matcher.find() ? matcher.group(1) : "";
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the WebView from loading the redirect page; any other URL loads
            // normally and may be shown.
            if (!processUrl(url)) {
                canShowPage = true;
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Also checked here because shouldOverrideUrlLoading is not called for every load,
            // such as the first one started by loadUrl.
            processUrl(url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // A page whose certificate fails is never loaded: the user is told, and can only cancel.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            // This dialog is not stored in mAlertDialog, so it is not weighed against the other
            // two dialogs.
            dialog.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The spinner is hidden on every finished load; the WebView itself is shown only when
            // canShowPage is still true.
            mProgressView.setVisibility(View.INVISIBLE);
            if (canShowPage) {
                view.setVisibility(View.VISIBLE);
                view.requestFocus();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mProgressView.setVisibility(View.INVISIBLE);
            canShowPage = false;
            try {
                // Retry runs loadPage again, which installs a new client; cancel finishes without
                // setting a result.
                if (mAlertDialog == null || (mAlertDialog != null && !mAlertDialog.isShowing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BravaroAuthenticatorActivity.this)
                            .setMessage(getString(R.string.error_open_page, description))
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    loadPage();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
