/*
 * Uses reflection on private Activity members to change how an activity behaves. hookOrientation
 * resets the orientation stored in the private mActivityInfo field, and
 * convertActivityFromTranslucent calls the hidden convertFromTranslucent method. A reflection
 * failure in either method is only logged, so the caller goes on either way.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Android 8.0 (API 26) 上透明背景的Activity固定屏幕方向会崩溃
 */
public class ActivityHook {
    public static void hookOrientation(Activity activity) {
        // Only a translucent activity on API 26 is changed; on every other level or theme the
        // declared orientation stays as it is.
        if (Build.VERSION.SDK_INT == 26 && isTranslucent(activity)) {
            try {
                Field field = Activity.class.getDeclaredField("mActivityInfo");
                field.setAccessible(true);
                ActivityInfo info = (ActivityInfo) field.get(activity);
                // field.get returns the activity's own ActivityInfo object, so changing it in
                // place takes effect without writing the field back.
                info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } catch (Exception e) {
                Log.e("ActivityHook", "hookOrientation", e);
            }
        }
    }

    public static void convertActivityFromTranslucent(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable t) {
            Log.e("ActivityHook", "convertFromTranslucent", t);
        }
    }

    private static boolean isTranslucent(Activity activity) {
        // Reads windowIsTranslucent from the activity's theme and defaults to false; recycle hands
        // the TypedArray back once the value is read.
        TypedArray ta = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = ta.getBoolean(0, false);
        ta.recycle();
        return translucent;
    }
}
