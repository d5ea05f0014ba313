package com.eldelin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.eldelin.util.User;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Test support: starts the backend stand-in (stubs/backend/server.js) once per test run on a free
 * loopback port, points the app's setting eldelin.api.url at it, and lets tests wait for the app's
 * asynchronous calls.
 */
public final class TestSupport {

    public static final String API_URL_PROPERTY = "eldelin.api.url";

    private TestSupport() {
    }

    public static synchronized String backend() {
        String url = System.getProperty(API_URL_PROPERTY);
        if (url != null) {
            return url;
        }
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            File server = new File("stubs/backend/server.js").getAbsoluteFile();
            final Process process = new ProcessBuilder("node", server.getPath(), Integer.toString(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line = out.readLine();
            if (line == null || !line.contains("listening")) {
                fail("backend stand-in did not start: " + line);
            }
            Thread pump = new Thread(() -> {
                try {
                    while (out.readLine() != null) {
                        // the stand-in's console (phone codes) is read through /_debug/state
                    }
                } catch (Exception ignored) {
                }
            });
            pump.setDaemon(true);
            pump.start();
            url = "http://127.0.0.1:" + port + "/v1";
            System.setProperty(API_URL_PROPERTY, url);
            return url;
        } catch (Exception e) {
            throw new AssertionError("cannot start the backend stand-in", e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's requests run on their threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the backend stand-in directly, as the app sends it (a form body, the token in the query). */
    public static JSONObject call(String method, String pathAndQuery, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend() + pathAndQuery).openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder b = new StringBuilder();
                for (String line; (line = r.readLine()) != null; ) {
                    b.append(line);
                }
                return new JSONObject(b.toString());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a new user up on the stand-in and stores the login as the app does; returns the token. */
    public static String signUpAndStoreLogin(Context context, String email) {
        try {
            JSONObject user = call("POST", "/signup", "email=" + email + "&password=secret12&language=en&notification_token=&facebook_token=")
                    .getJSONObject("user");
            User.storeLoginData(context, user.getString("access_token"), user.getString("expires"));
            return user.getString("access_token");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of that type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in's record of its state (GET /_debug/state, outside /v1). */
    public static JSONObject debugState() {
        try (java.util.Scanner in = new java.util.Scanner(new URL(backend().replace("/v1", "/_debug/state")).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
