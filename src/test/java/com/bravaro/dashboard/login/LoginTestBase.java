/*
 * Static helpers for the login tests, built on AppTestBase and the shadows it installs. Read
 * helpers look at the LoginActivity's account list, its dialogs and the next activity it started.
 * Action helpers tap rows, swipe them with made-up touch events and press dialog buttons, then run
 * the main looper through settle so the app's posted work happens before the test checks anything.
 * The sign-in helpers depend on AccountsShadow.started, which the shadowed AccountManager sets.
 * The HTTP helpers talk to the test server directly for tokens and API answers.
 */
package com.bravaro.dashboard.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.bravaro.dashboard.R;
import com.bravaro.dashboard.testing.AccountsShadow;
import com.bravaro.dashboard.testing.AppTestBase;
import com.bravaro.dashboard.ui.MainActionBarActivity;
import com.bravaro.dashboard.ui.fragments.LoginFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Small helpers shared by the login tests: screens, rows, gestures and direct server calls. */
abstract class LoginTestBase extends AppTestBase {

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    static Account[] accounts() {
        // Only accounts of the app's own account type count, so accounts of other types never
        // change the length the tests assert.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(text(R.string.bravaro_account_type));
    }

    static String errorDialog(Activity activity) {
        return dialogMessage(activity, "dialog_tag_error");
    }

    /**
     * With null active network info, the shadowed ConnectivityManager reports no connection to any
     * code that asks it.
     */
    static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static boolean dashboardOpened(Activity activity) {
        // Peeking leaves the intent queued, so waitFor can poll this check many times without
        // using up the start it looks for.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && MainActionBarActivity.class.getName().equals(next.getComponent().getClassName());
    }

    static void waitForDashboard(Activity activity) {
        waitFor("the dashboard", () -> dashboardOpened(activity));
        assertTrue(activity.isFinishing());
        // Taking the intent off the queue means a later dashboardOpened in the same test cannot
        // see this start again.
        shadowOf(activity).getNextStartedActivity(); // the queue is the application's
    }

    static boolean listShown(android.support.v4.app.FragmentActivity activity) {
        // The account list counts as shown only while a LoginFragment sits in the support
        // FragmentManager under its class name as tag.
        return activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()) != null;
    }

    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.accounts_list);
    }

    /** The row that shows progress, or -1. */
    static int progressRow(Activity activity) {
        // Running the looper first lets pending adapter updates reach the rows before their
        // progress views are read. The result is a child index, so it equals the list position
        // only while the first visible row is position 0.
        settle();
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    static void tapRow(Activity activity, int row) {
        ListView list = list(activity);
        // The row number serves as both child index and adapter position, so the two must agree,
        // which holds while the list is not scrolled.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    /** Drags the row left by 80% of the list's width and lets the slide-out run. */
    static void swipeLeft(Activity activity, int row) {
        ListView list = list(activity);
        View child = list.getChildAt(row);
        // For a list 1000 px wide, the finger goes down at x=900 and each step is 100 px. The
        // eight moves, 20 ms apart, reach x=100, and the UP at 200 ms stays there. That is 800 px,
        // the 80% of the comment above, all at the row's vertical middle.
        float y = (child.getTop() + child.getBottom()) / 2f, x = list.getWidth() * 0.9f, step = list.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x - step * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - step * 8, y, 0));
        // The 1.5 s of looper time lets the slide-out animation finish before the offset is read.
        settle();
    }

    static float rowOffset(Activity activity, int row) {
        // A row dragged left reads negative, since translationX grows to the right.
        return list(activity).getChildAt(row).findViewById(R.id.account_container).getTranslationX();
    }

    /** Presses a button (R.id.ok / R.id.cancel) of the OK/Cancel dialog. */
    static void pressDialog(Activity activity, int button) {
        android.app.Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog_tag_ok_cancel");
        // There is no null check, so this throws NullPointerException when no OK/Cancel dialog is
        // showing.
        dialog.getView().findViewById(button).performClick();
        settle();
    }

    /** The sign-in activity's WebView once its page is loading. */
    static WebView signInPage() {
        // Throws NullPointerException when no sign-in activity has been started, since started is
        // then null.
        WebView web = (WebView) AccountsShadow.started.get().findViewById(android.R.id.copyUrl);
        // Browser.signIn reads the last loaded URL, so waiting for one makes sure it has a page to
        // fetch.
        waitFor("the sign-in page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** A new token for the user, from the server's sign-in form, so tests may delete it. */
    static String freshToken(String user, String password) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/oauth.html").openConnection();
        // Redirects are not followed, so the Location header that carries the token stays
        // readable.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The user and password are sent without form encoding, so they must not contain
            // characters such as & or =.
            out.write(("login=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // A Location such as ".../cb#access_token=abc123&state=x" gives "abc123", since \w+ stops
        // at the '&'.
        Matcher token = Pattern.compile("access_token=(\\w+)").matcher(post.getHeaderField("Location"));
        assertTrue(token.find());
        return token.group(1);
    }

    /** Calls the server's SDK API directly, as another client would. */
    static JsonObject api(String call, String key, String value) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + call).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // Only the value is URL-encoded; the key must already be safe in a form body.
            out.write((key + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so a failing call fails the
        // test rather than returning JSON.
        try (InputStream in = post.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static int tokenLoginError(String token) throws IOException {
        JsonObject answer = api("token_login", "token", token);
        // 0 means the server accepted the token; any other value is the server's numeric error
        // code.
        return answer.has("error") ? answer.get("error").getAsInt() : 0;
    }
}
