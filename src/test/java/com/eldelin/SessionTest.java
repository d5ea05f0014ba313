package com.eldelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.eldelin.activities.PostActivity;
import com.eldelin.activities.login.LoginActivity;
import com.eldelin.activities.main.HomeTest;
import com.eldelin.activities.main.MainActivity;
import com.eldelin.app.R;
import com.eldelin.common.data.Business;
import com.eldelin.util.User;
import com.eldelin.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logout from the menu, a 401 answer, an expired login and the offline dialog. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Context context;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        User.invalidateUser(context);
    }

    private static void waitForLogin(Activity activity) {
        TestSupport.waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName())
                    && Util.getAccessToken(activity) == null;
        });
        assertTrue(activity.isFinishing());
        assertNull(Util.getAccessToken(activity));
    }

    private static int code(String token) throws Exception {
        JSONObject error = TestSupport.call("GET", "/me?access_token=" + token, null).optJSONObject("error");
        return error == null ? 200 : error.getInt("code");
    }

    @Test
    public void logoutFromMenuClearsEverything() throws Exception {
        HomeTest.logInSeed(context);
        String token = Util.getAccessToken(context);
        MainActivity main = HomeTest.home(context);
        User user = main.user;
        main.findViewById(R.id.moreBtn).performClick();
        HomeTest.pick(3);
        waitForLogin(main);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, shadowOf(main).getNextStartedActivity().getFlags());
        assertTrue(context.getSharedPreferences("api-cache", 0).getAll().isEmpty());
        assertTrue(context.getSharedPreferences("me-user", 0).getAll().isEmpty());
        assertNotSame(user, User.getUser(context));
        assertFalse(User.isLoggedIn());
        assertEquals(401, code(token));
    }

    @Test
    public void unauthorizedAnswerAndExpiredLoginLogOut() throws Exception {
        User.storeLoginData(context, "unknown-token", "2099-01-01T00:00:00.000Z");
        waitForLogin(HomeTest.start(context));

        HomeTest.logInSeed(context);
        String token = Util.getAccessToken(context);
        User.storeLoginData(context, token, "2020-01-01T00:00:00.000Z");
        ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class).create();
        assertFalse(User.isLoggedIn());
        waitForLogin(post.start().postCreate(null).resume().visible().get());
        assertEquals(401, code(token));
        HomeTest.logInSeed(context);
        token = Util.getAccessToken(context);
        User.storeLoginData(context, token, "2020-01-01T00:00:00.000Z");
        ActivityController<MainActivity> expired = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).create();
        assertFalse(User.isLoggedIn());
        waitForLogin(expired.start().postCreate(null).resume().visible().get());
        assertEquals(401, code(token));
        // the screen's own GET /me may still be answered (a 401 logs out once more): let it end here
        TestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** A non-200 status reaches the unauthorized handler or the caller; form bodies say so. */
    @Test
    public void errorStatusesReachTheAppAndFormBodiesAreLabelled() throws Exception {
        List<String> types = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            types.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/location") ? 401 : 500, -1);
            exchange.close();
        });
        server.start();
        Field url = Config.DevStatus.class.getField("url");
        url.setAccessible(true);
        String backend = Config.devStatus.url;
        url.set(Config.devStatus, "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        int[] seen = new int[3];
        try {
            AppManager manager = AppManager.create(context, () -> seen[0]++, "token");
            manager.updateLocation("59.4", "24.7", null);
            manager.me(new AppManager.ApiRequest<Boolean>() {
                @Override public void didReceiveError(JSONObject error) {
                    seen[1] = error.optInt("code");
                }
            });
            manager.getBusiness(1, new AppManager.ApiRequest<Business>() {
                @Override public void didReceiveError(JSONObject error) {
                    seen[2] = error.optInt("code");
                }
            });
            TestSupport.waitFor(() -> seen[0] == 1 && seen[1] == 500 && seen[2] == 500);
        } finally {
            url.set(Config.devStatus, backend);
            server.stop(0);
        }
        assertTrue(types.toString(), types.contains("POST application/x-www-form-urlencoded; charset=UTF-8"));
    }

    @Test
    public void mandatoryRequestFailingOfflineShowsNoConnectionDialog() throws Exception {
        String token = TestSupport.signUpAndStoreLogin(context, "offline" + System.nanoTime() + "@example.com");
        TestSupport.call("POST", "/me/facebook?access_token=" + token, "token=fb-" + System.nanoTime());
        TestSupport.call("POST", "/businesses/1/join?access_token=" + token, "type=automatic&metadata=");
        MainActivity main = HomeTest.home(context);

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Field url = Config.DevStatus.class.getField("url");
        url.setAccessible(true);
        String backend = Config.devStatus.url;
        try (ServerSocket closed = new ServerSocket(0)) {
            url.set(Config.devStatus, "http://127.0.0.1:" + closed.getLocalPort() + "/v1");
        }
        try {
            main.findViewById(R.id.moreBtn).performClick();
            HomeTest.pick(2);
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // without an activity to show it on, a mandatory request just fails
            boolean[] failed = {false};
            AppManager.create(context, null, token).forgotPassword("offline@example.com", new AppManager.ApiRequest<Boolean>() {
                @Override public void didReceiveError(JSONObject error) {
                    failed[0] = true;
                }
            });
            TestSupport.waitFor(() -> failed[0]);
        } finally {
            url.set(Config.devStatus, backend);
        }
        assertEquals(context.getString(R.string.error_no_connection_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
