package com.bravaro.dashboard.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loopback server of the test's own that answers every request with one body, for replies the
 * stand-in server never gives; a held one answers only once {@link #release()} is called.
 */
public class ReplyServer implements AutoCloseable {
    private final HttpServer http;
    private final CountDownLatch held;
    /** Requests answered so far. */
    public final AtomicInteger answered = new AtomicInteger();

    public ReplyServer(String body, boolean hold) throws IOException {
        held = new CountDownLatch(hold ? 1 : 0);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            try {
                held.await(15, TimeUnit.SECONDS);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                ex.close();
                answered.incrementAndGet();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void release() {
        held.countDown();
    }

    @Override
    public void close() {
        release();
        http.stop(0);
    }
}
