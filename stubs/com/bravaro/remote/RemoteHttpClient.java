// Stand-in for the vendor SDK's RemoteHttpClient: form-encoded HTTP POST on a background thread, answers via ResponseHandler.
package com.bravaro.remote;

import com.bravaro.remote.handlers.BinaryResponseHandler;
import com.bravaro.remote.handlers.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteHttpClient {
    private static final int TIMEOUT_MS = 60000;
    private static final RemoteHttpClient INSTANCE = new RemoteHttpClient();

    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RemoteHttpClient");
        t.setDaemon(true);
        return t;
    });

    public static RemoteHttpClient getInstance() {
        return INSTANCE;
    }

    /** Posts params (may be null) to url; the handler is always called from a pool thread. */
    public void post(String url, Map<String, String> params, ResponseHandler handler) {
        pool.execute(() -> run(url, params, handler));
    }

    private static void run(String url, Map<String, String> params, ResponseHandler handler) {
        int status;
        byte[] body;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] out = encode(params).getBytes(StandardCharsets.UTF_8);
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(out);
            }
            status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            body = in == null ? new byte[0] : readAll(in);
        } catch (IOException | RuntimeException e) {
            if (handler != null) handler.onFailure(-1, e);
            return;
        }
        if (handler == null) return;
        if (status != 200) handler.onFailure(status, null);
        else if (handler instanceof BinaryResponseHandler) ((BinaryResponseHandler) handler).onSuccessBinary(body);
        else handler.onSuccess(new String(body, StandardCharsets.UTF_8));
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=');
                if (e.getValue() != null) sb.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
            return bo.toByteArray();
        }
    }
}
