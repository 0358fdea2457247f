/*
 * Does the HTTP work a browser would for a WebView under Robolectric. It fetches the WebView's
 * last loaded URL, then posts the credentials plus the page's hidden fields to oauth.html beside
 * that URL. Along the way it replays page events on the WebView's client so the sign-in activity
 * reacts as it would to a real page. A redirect is first offered to shouldOverrideUrlLoading and
 * ends with null; any other answer is returned as the page text.
 */
package com.bravaro.dashboard.testing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the browser's part that Robolectric's WebView lacks: loads the page the WebView was
 * given, submits its form and reports the page changes to the WebView's client.
 */
public class Browser {

    /**
     * Loads the page and signs in with the form; returns the page that the form shows afterwards,
     * or null when the server redirected.
     */
    public static String signIn(WebView webView, String user, String password) throws IOException {
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        String page = read((HttpURLConnection) new URL(url).openConnection());
        client.onPageFinished(webView, url);

        StringBuilder form = new StringBuilder("login=" + enc(user) + "&password=" + enc(password));
        // Only hidden inputs written exactly as type, name, value, in that order and with double
        // quotes, are picked up.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            // HTML-escaped ampersands are undone before form encoding, so a value "a&amp;b" is
            // sent as a%26b.
            form.append('&').append(hidden.group(1)).append('=').append(enc(hidden.group(2).replace("&amp;", "&")));
        }
        URL action = new URL(new URL(url), "oauth.html");
        HttpURLConnection post = (HttpURLConnection) action.openConnection();
        // Not following the redirect keeps the Location for the client to handle, as a WebView
        // would.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Integer division groups the statuses: for 302, 302/100 is 3.
        if (post.getResponseCode() / 100 == 3) {
            String location = post.getHeaderField("Location");
            // Page events are reported for the new location only when the client does not take
            // over the URL.
            if (!client.shouldOverrideUrlLoading(webView, location)) {
                client.onPageStarted(webView, location, null);
                client.onPageFinished(webView, location);
            }
            return null;
        }
        // On an error status, getInputStream throws IOException instead of returning the page.
        String answer = read(post);
        client.onPageFinished(webView, action.toString());
        return answer;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is buffered and decoded as UTF-8.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
