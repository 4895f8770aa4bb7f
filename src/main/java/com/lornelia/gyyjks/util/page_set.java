/*
 * Saves strings sent by a page in private SharedPreferences. set_dtkl data goes to a separate file
 * for each user, and any other action is stored in USER_info under the action name.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public class page_set {
    /**
     * 保存页面传来的数据，page_get 读取
     */
    public static void set_info(Activity activity, WebView mWebView, String actions, String data) {
        switch (actions) {
            case "set_dtkl":
                //"user_id,json"：按用户保存dtkl数据
                int i = data.indexOf(",");
                // data must contain a comma, because with none, indexOf returns -1 and
                // substring(0, -1) throws. For example, 7,{"k":"v"} stores {"k":"v"} under
                // KEY_DATA in USER_info_dtkl_7.
                activity.getSharedPreferences("USER_info_dtkl_" + data.substring(0, i), Context.MODE_PRIVATE)
                        .edit().putString("KEY_DATA", data.substring(i + 1)).commit();
                break;
            default:
                // commit writes synchronously, so a read right after this call already sees the
                // value.
                activity.getSharedPreferences("USER_info", Context.MODE_PRIVATE)
                        .edit().putString(actions, data).commit();
                break;
        }
    }
}
