/*
 * Test helpers that start an HTTP server on a loopback port, build URLs to it and send replies.
 * They also poll a condition while draining the Robolectric main looper, so posted callbacks can
 * run.
 */
package com.example.webview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A local HTTP server on a free port, and waits that let the main looper run. */
final class TestSupport {

    static HttpServer server() throws Exception {
        // Port 0 lets the system pick a free port, and url reads the real one back.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return s;
    }

    static String url(HttpServer s, String path) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    static void reply(HttpExchange ex, int code, byte[] body, String... headers) throws java.io.IOException {
        // Headers must come as name, value pairs.
        for (int i = 0; i < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        // An empty body passes length 0, which this API treats as a chunked reply of unknown
        // length.
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // At most 200 tries of 25 ms, about 5 seconds.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs queued main-looper tasks so UI callbacks can change what cond sees.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    /** The view showing exactly this text, or null. */
    static TextView find(View v, String text) {
        // The search is depth first, so the first exact match in child order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
