/*
 * Checks the media-permission helper under Robolectric. When the three media permissions are
 * missing, checkAndRequestMediaPermissions must request all three with code 1001 and must not call
 * the listener. When the application already holds them, it must call the listener and request
 * nothing. The last test passes answers straight to handlePermissionsResult and expects true only
 * for code 1001 with every result granted.
 */
package com.lornelia.gyyjks.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    /**
     * Notes whether the helper called back through the listener interface; it starts false for
     * each new activity, and the tests read it afterwards.
     */
    public static class ListeningActivity extends Activity implements PermissionUtils.OnMediaPermissionsListener {
        boolean granted;

        @Override
        public void onMediaPermissionsGranted() {
            granted = true;
        }
    }

    /**
     * assertArrayEquals compares element by element, so this order must match the order of the
     * permissions in the request.
     */
    private static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};

    @Test
    public void missingMediaPermissionsAreAskedFor() {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        PermissionUtils.checkAndRequestMediaPermissions(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(MEDIA, request.requestedPermissions);
        assertFalse(activity.granted);
        assertFalse(PermissionUtils.hasAllMediaPermissions(activity));
    }

    @Test
    public void heldMediaPermissionsReachTheListener() {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        // Granting on the application shadow makes the activity's permission checks see all three
        // as held before the call.
        shadowOf(activity.getApplication()).grantPermissions(MEDIA);
        PermissionUtils.checkAndRequestMediaPermissions(activity);

        assertTrue(activity.granted);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(PermissionUtils.hasAllMediaPermissions(activity));
    }

    @Test
    public void onlyAnAnswerToItsOwnRequestGrantingAllCounts() {
        int ok = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        assertTrue(PermissionUtils.handlePermissionsResult(1001, MEDIA, new int[]{ok, ok, ok}));
        assertFalse(PermissionUtils.handlePermissionsResult(1001, MEDIA, new int[]{ok, denied, ok}));
        // 1002 is not the code the helper requests with, so even a fully granted answer is
        // rejected.
        assertFalse(PermissionUtils.handlePermissionsResult(1002, MEDIA, new int[]{ok, ok, ok}));
        // An empty answer must not count as granted, even though it holds no denial.
        assertFalse(PermissionUtils.handlePermissionsResult(1001, new String[0], new int[0]));
    }
}
