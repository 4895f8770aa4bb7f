/*
 * Robolectric tests of the page bridge on the home fragment. They cover what set_info stores and
 * what get_info returns through javascript: callback URLs, and the scan flow, which asks for the
 * camera permission, starts the scanner for a result and passes the scanned text to the fifth
 * tab's page.
 */
package com.lornelia.gyyjks;

import static com.lornelia.gyyjks.MainActivityTest.fragmentOne;
import static com.lornelia.gyyjks.MainActivityTest.lastUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;

import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PageDataTest {
    /** the first argument of the javascript:cb("...") call last loaded */
    private static JSONObject answer(WebView webView) throws Exception {
        // Jumps past the first '(' and lets JSONTokener read the quoted string that follows,
        // stopping at its closing quote, so later arguments such as ,'' are ignored;
        // javascript:cb("{\"k\":\"v\"}",'') gives {"k":"v"}.
        String js = lastUrl(webView);
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1)).nextValue());
    }

    @Test
    public void setInfoStoresWhatGetInfoAnswers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentOne page = fragmentOne(activity);
        WebView webView = page.mWebView;
        // Before any login data is saved, the url answer has no uid.
        page.get_info("url", "cb");
        assertFalse(answer(webView).has("uid"));

        // A name containing an apostrophe checks that the value survives being embedded in a
        // script call.
        page.set_info("KEY_DATA", "{\"id\":\"7\",\"token\":\"t\",\"name\":\"O'Brien\"}");
        page.get_info("phone_info", "cb");
        JSONObject phone = answer(webView);
        assertEquals("7", phone.getString("id"));
        assertEquals("O'Brien", phone.getString("name"));
        assertEquals("android", phone.getJSONObject("info").getString("os"));
        assertEquals("1.0.1", phone.getJSONObject("info").getString("version"));
        // dtkl_status stays 0 until set_dtkl has stored data for user id 7.
        assertEquals(0, phone.getInt("dtkl_status"));

        page.set_info("set_dtkl", "7,{\"k\":\"v\"}");
        // get_dtkl takes a user id and a callback name separated by a comma, the same user,rest
        // form that set_dtkl uses.
        page.get_info("get_dtkl", "7,cb");
        // The stored text comes back as a JSON-quoted string argument followed by an empty second
        // argument ''.
        assertEquals("javascript:cb(\"{\\\"k\\\":\\\"v\\\"}\",'')", lastUrl(webView));
        page.get_info("phone_info", "cb");
        assertEquals(1, answer(webView).getInt("dtkl_status"));

        page.get_info("url", "cb");
        assertEquals("7", answer(webView).getString("uid"));
        assertEquals("t", answer(webView).getString("token"));

        // Two identical calls answer zcys first as "" and then as "zcys", so the first call leaves
        // state behind that changes later answers.
        page.get_info("version", "cb");
        assertEquals("", answer(webView).getString("zcys"));
        assertEquals("1.0.1", answer(webView).getString("version"));
        page.get_info("version", "cb");
        assertEquals("zcys", answer(webView).getString("zcys"));

        page.set_info("nick", "Tom");
        page.get_info("nick", "cb");
        assertEquals("javascript:cb(\"Tom\",'')", lastUrl(webView));
        // An unknown action with another callback name loads nothing, so the last URL is still the
        // nick answer.
        page.get_info("never_stored", "other");
        assertEquals("javascript:cb(\"Tom\",'')", lastUrl(webView));
    }

    @Test
    public void sweepAsksForCameraThenScansAndHandsTheTextToScreenFive() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Without the camera permission, sweep only asks for camera and storage access and starts
        // no component.
        fragmentOne(activity).get_info("sweep", "cb");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Drains every started intent; an intent with a component would mean a real screen was
        // opened.
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent()); // only permission requests
        }

        // Once only the camera is granted, sweep starts the scanner for a result with request code
        // 111 and a ZxingConfig extra.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        fragmentOne(activity).get_info("sweep", "cb");
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(111, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getSerializableExtra("zxingConfig") instanceof ZxingConfig);

        // Returning codedContent abc must end with the fifth tab's WebView running cb("abc"),
        // where cb is the callback name given to sweep.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "abc"));
        FragmentFive five = null;
        // The fifth tab is found by its type; if there is none, five stays null and the assertion
        // below throws.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof FragmentFive) five = (FragmentFive) fragment;
        }
        assertEquals("javascript:cb(\"abc\")", lastUrl(five.mWebView));
    }
}
