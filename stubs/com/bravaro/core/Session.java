// Stand-in for the vendor SDK's Session: login/logout, auth hashes, tokens and event polling against
// baseUrl + "/api/<call>" (calls: token_login, hash_login, create_hash, token_update, logout, events).
// An answer holding a non-zero "error" goes to onFailure(error, null); anything else to onSuccess(text).
package com.bravaro.core;

import com.bravaro.remote.RemoteHttpClient;
import com.bravaro.remote.handlers.ResponseHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Session {
    private static final Session INSTANCE = new Session();

    @SuppressWarnings("deprecation")
    private final JsonParser parser = new JsonParser();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SessionEvents");
        t.setDaemon(true);
        return t;
    });
    private volatile String baseUrl;
    private volatile String sid;
    private volatile long serverTime;
    private volatile int tzOffset;
    private ScheduledFuture<?> poll;

    public static Session getInstance() {
        return INSTANCE;
    }

    public void initSession(String baseUrl) {
        this.baseUrl = baseUrl != null && baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public boolean isInitialized() {
        return baseUrl != null;
    }

    public void loginToken(String token, ResponseHandler h) {
        login("token_login", params("token", token), h);
    }

    public void loginAuthHash(String authHash, ResponseHandler h) {
        login("hash_login", params("authHash", authHash), h);
    }

    private void login(String call, Map<String, String> p, ResponseHandler h) {
        stopPoll();
        call(call, p, h, o -> {
            synchronized (this) {
                tzOffset = o.get("tzOffset").getAsInt();
                serverTime = o.get("serverTime").getAsLong();
                sid = o.get("sid").getAsString();
            }
        });
    }

    /** Clears local state at once; tells the server only when signed in (h gets nothing otherwise). */
    public void logout(ResponseHandler h) {
        String old;
        synchronized (this) {
            old = sid;
            sid = null;
            serverTime = 0;
            tzOffset = 0;
            stopPoll();
        }
        if (old != null && baseUrl != null) call("logout", params("sid", old), h, null);
    }

    public void createAuthHash(ResponseHandler h) {
        call("create_hash", params("sid", sid), h, null);
    }

    /** action "delete" removes the token on the server; works signed out too. */
    public void updateToken(String action, String token, ResponseHandler h) {
        Map<String, String> p = params("action", action);
        p.put("token", token);
        String s = sid;
        if (s != null) p.put("sid", s);
        call("token_update", p, h, null);
    }

    public String getId() {
        return sid;
    }

    /** Server time in seconds from the login answer and later event polls; 0 until known. */
    public long getServerTime() {
        return serverTime;
    }

    /** The signed-in user's time zone offset in seconds east of UTC (0 when signed out). */
    public int getTimeZoneOffset() {
        return tzOffset;
    }

    /** While signed in, asks the server for events every ms milliseconds (first poll after ms). */
    public synchronized void setEvtPollInterval(long ms) {
        stopPoll();
        final String s = sid;
        if (s == null || ms <= 0) return;
        poll = timer.scheduleAtFixedRate(() -> call("events", params("sid", s), new ResponseHandler() {
            @Override
            public void onFailure(int errorCode, Throwable reason) {
                if (errorCode == 1) synchronized (Session.this) {
                    if (s.equals(sid)) stopPoll();
                }
            }
        }, o -> {
            synchronized (this) {
                if (s.equals(sid) && o.has("tm")) serverTime = o.get("tm").getAsLong();
            }
        }), ms, ms, TimeUnit.MILLISECONDS);
    }

    public JsonParser getJsonParser() {
        return parser;
    }

    private synchronized void stopPoll() {
        if (poll != null) poll.cancel(false);
        poll = null;
    }

    private static Map<String, String> params(String k, String v) {
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    /** Posts to the API; bad JSON or a malformed answer becomes onFailure(-1, exception). */
    private void call(String name, Map<String, String> p, ResponseHandler h, Consumer<JsonObject> onOk) {
        RemoteHttpClient.getInstance().post(baseUrl + "/api/" + name, p, new ResponseHandler() {
            @Override
            public void onSuccess(String text) {
                int err;
                try {
                    JsonElement e = JsonParser.parseString(text);
                    JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                    err = o.has("error") ? o.get("error").getAsInt() : 0;
                    if (err == 0 && onOk != null) onOk.accept(o);
                } catch (RuntimeException ex) {
                    if (h != null) h.onFailure(-1, ex);
                    return;
                }
                if (h == null) return;
                if (err != 0) h.onFailure(err, null);
                else h.onSuccess(text);
            }

            @Override
            public void onFailure(int errorCode, Throwable reason) {
                if (h != null) h.onFailure(errorCode, reason);
            }
        });
    }
}
