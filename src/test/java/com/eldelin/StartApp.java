package com.eldelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.Socket;

/**
 * Not a test: the README's start command runs it. It starts the backend stand-in on 127.0.0.1:8089
 * unless something already listens there, points the app at it (unless eldelin.api.url is given),
 * starts the app's launcher activity as Android does from the manifest, and prints the texts that
 * its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (System.getProperty(TestSupport.API_URL_PROPERTY) == null) {
            startBackend(8089);
            System.setProperty(TestSupport.API_URL_PROPERTY, "http://127.0.0.1:8089/v1");
        }
        System.out.println("Backend: " + System.getProperty(TestSupport.API_URL_PROPERTY));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();

        System.out.println("Started " + launcher.getName() + "; the screen shows:");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void startBackend(int port) throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return;
        } catch (Exception notRunning) {
            File log = new File("target/backend.log");
            new ProcessBuilder("node", "stubs/backend/server.js", Integer.toString(port))
                    .redirectErrorStream(true).redirectOutput(log).start();
            for (int i = 0; i < 100; i++) {
                Thread.sleep(100);
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    System.out.println("Started the backend stand-in; its console goes to " + log.getPath());
                    return;
                } catch (Exception stillStarting) {
                    // wait
                }
            }
            throw new IllegalStateException("the backend stand-in did not start, see " + log.getPath());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
