/*
 * Starts PageActivity for an H5 page, passing home_url and args as intent extras that PageActivity
 * turns into a .html path with args as its query string.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.content.Intent;

import com.lornelia.gyyjks.PageActivity;

public class page_href {
    /**
     * 打开新页面，home_url 如 "://page/user_login"，args 作为页面参数
     */
    public static void go_page(Activity activity, String home_url, String args) {
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("home_url", home_url);
        intent.putExtra("args", args);
        activity.startActivity(intent);
    }
}
