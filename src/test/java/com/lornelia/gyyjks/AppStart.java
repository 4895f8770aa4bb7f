/*
 * Runs the real app under Robolectric while a Python server script answers on port 8080, and
 * prints results instead of asserting them. It goes through the first home page load, the splash
 * and main views after 3 seconds, the login page that launch opens, and then an H5 package check
 * after a pause and resume, listing the downloaded files. The server process is started first and
 * killed at the end whatever happens.
 */
package com.lornelia.gyyjks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lornelia.gyyjks.util.fun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, beside the app server stand-in (stubs/app_server.py on
 * port 8080, Q.h.api_url), and prints what the screen shows:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // inheritIO sends the server's output to the test console, mixed in with the [app] lines.
        Process server = new ProcessBuilder("python3", "stubs/app_server.py", "8080", "stubs/h5").inheritIO().start();
        try {
            // Tries to connect up to 100 times, 100 ms apart (about 10 seconds); if the server
            // never answers, the run goes on anyway.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("localhost", 8080)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            // Only create and start run here, so the home WebView's first URL can be read before
            // the resume hooks load anything else.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
            MainActivity activity = controller.get();
            WebView home = MainActivityTest.fragmentOne(activity).mWebView;
            show("home tab FragmentOne loaded", shadowOf(home).getLastLoadedUrl());
            controller.postCreate(null).resume().visible();
            // Advances the main looper's clock by 3 seconds so that delayed posts, such as hiding
            // the splash, run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            show("splash lin1", activity.findViewById(R.id.lin1).getVisibility() == View.VISIBLE ? "visible" : "gone");
            show("main view lin2", activity.findViewById(R.id.lin2).getVisibility() == View.VISIBLE ? "visible" : "gone");
            show("home tab FragmentOne then ran", shadowOf(home).getLastLoadedUrl());

            // Robolectric only records the login intent; here it is built into a real PageActivity
            // so its WebView URL can be shown.
            Intent login = shadowOf(activity).getNextStartedActivity();
            PageActivity page = Robolectric.buildActivity(PageActivity.class, login).setup().get();
            show("page screen opened", login.getComponent().getShortClassName() + " showing "
                    + shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

            show("H5 package version", fun.getH5url(activity) + ", checking for a newer one");
            // The second resume is what asks the server for a newer package, as UpdateTest also
            // relies on.
            controller.pause().resume();
            // Waits up to about 10 seconds while the stored version is still 1; if it times out,
            // the next line simply prints 1.
            for (int i = 0; i < 100 && "1".equals(fun.getH5url(activity)); i++) Thread.sleep(100);
            show("H5 package version", fun.getH5url(activity));
            show("pages served from", fun.getAss_url(activity));
            for (String file : fun.getFilesAllName(new File(activity.getFilesDir(), "gyyjks/down"))) {
                show("downloaded", file);
            }
        } finally {
            // destroy sits in finally, so the server process is stopped even when a step throws.
            server.destroy();
        }
    }

    private static void show(String what, String value) {
        System.out.println("[app] " + what + ": " + value);
    }
}
