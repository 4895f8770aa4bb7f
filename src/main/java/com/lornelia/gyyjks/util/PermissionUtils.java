/*
 * Requests the storage or media read permissions that match the device's Android version and
 * reports when they are all held. checkAndRequestMediaPermissions either asks the system for the
 * missing ones under request code 1001 or, when none are missing, notifies the Activity through
 * OnMediaPermissionsListener. The Activity routes its onRequestPermissionsResult into
 * handlePermissionsResult, which returns a verdict but does not call the listener, and
 * hasAllMediaPermissions repeats the same version split as a plain check.
 */
package com.lornelia.gyyjks.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Shared by both request calls and the result check, so a result carrying any other code is
     * treated as not granted.
     */
    private static final int REQUEST_CODE_MEDIA_PERMISSION = 1001;

    /**
     * 检查并请求图片、视频和音频权限（兼容Android 13+新权限）
     */
    public static void checkAndRequestMediaPermissions(Activity activity) {
        // From API 33 the three granular media permissions apply and only missing ones are
        // requested; with images granted but video and audio not, a two-element request is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 使用新的媒体权限
            List<String> permissionsToRequest = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_MEDIA_AUDIO);
            }

            if (!permissionsToRequest.isEmpty()) {
                // The outcome arrives later in the Activity's onRequestPermissionsResult; the
                // listener is not called on this path.
                ActivityCompat.requestPermissions(activity,
                        permissionsToRequest.toArray(new String[0]),
                        REQUEST_CODE_MEDIA_PERMISSION);
            } else {
                // 权限已经授予
                onMediaPermissionsGranted(activity);
            }
        } else {
            // 旧版Android使用传统的存储权限
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Below API 33 a single READ_EXTERNAL_STORAGE check covers images, video and
                // audio.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_CODE_MEDIA_PERMISSION);
            } else {
                onMediaPermissionsGranted(activity);
            }
        }
    }

    /**
     * 处理权限请求结果
     * 在Activity的onRequestPermissionsResult中调用
     */
    public static boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code returns false, the same as a denial. So does an empty
        // grantResults array, as delivered for an interrupted request.
        if (requestCode == REQUEST_CODE_MEDIA_PERMISSION) {
            // Starts true only when results exist, and one non-granted entry flips it, so
            // [GRANTED, DENIED] returns false: a partial grant counts as failure.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            return allGranted;
        }
        return false;
    }

    /**
     * 权限授予后的回调
     */
    private static void onMediaPermissionsGranted(Activity activity) {
        // Activities that do not implement the listener get no callback.
        if (activity instanceof OnMediaPermissionsListener) {
            ((OnMediaPermissionsListener) activity).onMediaPermissionsGranted();
        }
    }

    /**
     * 检查是否已经获得所有媒体权限
     */
    public static boolean hasAllMediaPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // All three must be granted on API 33 and later; any one missing returns false,
            // matching the set checkAndRequestMediaPermissions asks for.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 媒体权限监听器
     */
    public interface OnMediaPermissionsListener {
        /**
         * Called synchronously from checkAndRequestMediaPermissions only when nothing needed
         * requesting.
         */
        void onMediaPermissionsGranted();
    }
}
