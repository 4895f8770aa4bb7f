/*
 * Converts pixels to dp using the screen density.
 */
package com.lornelia.gyyjks.util;

import android.content.Context;

public class DensityUtil {
    /**
     * px 转 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values: 50 px at density 3.0 gives 16.67
        // + 0.5, which truncates to 17.
        return (int) (pxValue / scale + 0.5f);
    }
}
