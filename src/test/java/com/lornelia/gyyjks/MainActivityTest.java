/*
 * Robolectric tests of the main screen. They cover launch, with its splash and the folders,
 * preferences and login page it sets up; showing the home tab through a menu tap or through
 * Q.h.navid; the double back press needed to exit; and a bridge call that opens a page screen
 * whose WebView shows JS alert and confirm dialogs. fragmentOne and lastUrl are shared with
 * PageDataTest and AppStart.
 */
package com.lornelia.gyyjks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.lornelia.gyyjks.util.Q;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Looks up the home fragment by its fragment-manager tag "one".
     */
    static FragmentOne fragmentOne(MainActivity activity) {
        return (FragmentOne) activity.getFragmentManager().findFragmentByTag("one");
    }

    /**
     * Returns the last URL the shadow recorded, including javascript: URLs, which is how the tests
     * see which scripts a fragment ran.
     */
    static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchPreparesFoldersAndSettingsThenShowsMainViewAndLogin() {
        // setup runs create, start, postCreate, resume and visible, so the splash lin1 is still
        // showing right after it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin1).getVisibility());
        // Moving the clock 3 seconds on runs the delayed tasks; after that, lin1 is gone and lin2
        // shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lin1).getVisibility());
        File files = activity.getFilesDir();
        assertTrue(new File(files, "gyyjks/down").isDirectory());
        assertTrue(new File(files, "gyyjks/html").isDirectory());
        SharedPreferences sp = activity.getSharedPreferences("USER_info", 0);
        // Launch writes these defaults: h5url 1, the built-in package, and an empty KEY_DATA.
        assertEquals("1", sp.getString("h5url", null));
        assertEquals("", sp.getString("KEY_DATA", null));
        // Launch also made some permission request with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(fragmentOne(activity).isHidden());

        // Launch starts PageActivity with home_url ://page/user_login and args login.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("://page/user_login", page.getStringExtra("home_url"));
        assertEquals("login", page.getStringExtra("args"));
    }

    @Test
    public void tapAndNavidEachShowHomeTabAndRunItsResumeHook() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentOne one = fragmentOne(activity);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);

        // commitNow hides the fragment at once, and about:blank resets the last URL, so the checks
        // below can pass only because of the tab switch.
        activity.getFragmentManager().beginTransaction().hide(one).commitNow();
        one.mWebView.loadUrl("about:blank");
        // Selecting the menu item must show the fragment and load javascript: plus its resume
        // field, one_resume().
        navigation.setSelectedItemId(R.id.navigation_one);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(one.isHidden());
        assertEquals("javascript:one_resume()", lastUrl(one.mWebView));

        activity.getFragmentManager().beginTransaction().hide(one).commitNow();
        one.mWebView.loadUrl("about:blank");
        // Setting navid from outside switches tabs as well; within 200 ms it has been acted on and
        // reset to 0.
        Q.h.navid = R.id.navigation_one;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, Q.h.navid);
        assertFalse(one.isHidden());
        assertEquals("javascript:one_resume()", lastUrl(one.mWebView));
    }

    @Test
    public void backKeyNeedsASecondPressToFinish() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same ACTION_DOWN event is sent twice.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press returns true, shows the "press again to exit" toast and keeps the
        // activity open; the press right after it finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeGoPageOpensThePageInANewScreenWithDialogs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls the bridge method the way a page's script would.
        fragmentOne(activity).go_page("://page/user_login", "login");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("file:///android_asset/gyyjks/page/user_login.html?login", lastUrl(webView));
        // Pages reach the fragment's methods through a JavaScript interface named QQQ.
        assertTrue(shadowOf(webView).getJavascriptInterface("QQQ") instanceof FragmentTwo);

        // A one-element array lets the anonymous receiver count results; each true result adds 1.
        final int[] confirmed = new int[1];
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] += result.getResult() ? 1 : 0;
            }
        };
        // The alert shows its message and already counts as confirmed, so the count is 1 without
        // any click.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "hello", new JsResult(receiver));
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, confirmed[0]);

        // confirm waits for a button: clicking the positive button raises the count to 2, and the
        // neutral button reads 取消 (cancel).
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "", "sure?", new JsResult(receiver));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sure?", shadowOf(confirm).getMessage());
        assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work posted by the click before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, confirmed[0]);
    }
}
