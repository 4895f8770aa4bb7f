/*
 * Answers requests from a WebView page by action name. It reads values from SharedPreferences, Q.h
 * fields and device APIs and hands the result back by loading javascript:callback(...) into the
 * same WebView. get_info is the dispatcher. pInfo gathers screen, device and version details
 * through the static helpers below it, and getUniqueID derives a UUID from telephony and Settings
 * identifiers. Every loadUrl call is posted with runOnUiThread, because that is where WebView
 * methods must run. The sweep action instead stores the callback name in Q.h.sweep and starts the
 * scanner activity.
 */
package com.lornelia.gyyjks.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.lornelia.gyyjks.MainActivity;
import com.lornelia.gyyjks.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class page_get {
    String[] effDirs;
    /**
     * 根据非固定参数获取需要的参数
     */
    public static void get_info(final Activity activity, final WebView mWebView, final String actions, final String callback) {
        Log.e("get_info",actions+"|"+callback);
        // callback is normally a JavaScript function name. In get_dtkl it may also be a user id, a
        // comma, then the function name.
        switch (actions) {
            case "phone_info":
                //手机信息
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new Gson();
                        // KEY_DATA holds the stored user as JSON. When it is empty, the reply
                        // carries only dtkl_status.
                        String userInfo = activity.getSharedPreferences("USER_info", Context.MODE_PRIVATE).getString("KEY_DATA", "");
                        String user_id="";
                        Map<String, Object> data = new HashMap<String, Object>();
                        if (!TextUtils.isEmpty(userInfo)) {//登录过
                            // Parsing into a raw Map turns a numeric id into a Double, so an id of
                            // 5 becomes the string 5.0 in user_id.
                            data = gson.fromJson(userInfo, Map.class);
                            data.put("info", pInfo(activity));
                            user_id =data.get("id").toString();
                        }
                        int dtkl_status=0;
                        // A separate preference file is used per user id. With no stored user,
                        // user_id is empty and the file name has no suffix.
                        String dtklInfo= activity.getSharedPreferences("USER_info_dtkl_"+user_id, Context.MODE_PRIVATE).getString("KEY_DATA", "");
                        if(!TextUtils.isEmpty(dtklInfo)){
                            dtkl_status=1;
                        }
                        data.put("dtkl_status", dtkl_status);

                        String str = gson.toJson(data);
                        // JSONObject.quote wraps the JSON in double quotes and escapes it, so the
                        // page receives one string argument to parse, followed by an empty second
                        // argument.
                        mWebView.loadUrl("javascript:"+callback+"("+JSONObject.quote(str)+",'')");
                    }
                });
                break;
            case "sweep":
                // The name is stored before the permission check, so it is kept even when the scan
                // cannot start yet.
                Q.h.sweep=callback;
                //二维码扫描
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission, camera and storage permissions are requested when
                    // the camera one is denied. The method then returns without scanning, so the
                    // page has to call sweep again once permission is granted.
                    String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                    //没有权限
                    if (activity.checkSelfPermission(perms[0]) == PackageManager.PERMISSION_DENIED) {
                        activity.requestPermissions(perms, 0);
                    }
                    return;
                } else {
                    Intent intent = new Intent(activity, CaptureActivity.class);
                /*ZxingConfig是配置类，用于配置二维码扫描界面的一些配置*/
                    ZxingConfig config = new ZxingConfig();
                    config.setPlayBeep(true);//是否播放扫描声音
                    config.setShake(true);//是否震动
                    config.setReactColor(R.color.tab_checked);//设置扫描框四个角的颜色
                    config.setScanLineColor(R.color.tab_checked);//设置扫描线的颜色
                    intent.putExtra("zxingConfig", config);
                    // The scan result returns to the activity's onActivityResult under
                    // MainActivity.REQUEST_CODE_SCAN.
                    activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_SCAN);
                }
                break;
            case "url":
                //appLink地址
                Gson gson = new Gson();

                String userInfo = activity.getSharedPreferences("USER_info", Context.MODE_PRIVATE).getString("KEY_DATA", "");
                // Empty or missing user info parses to null and is replaced by an empty map, so
                // uid and token are put as null.
                Map<String, String> data = gson.fromJson(userInfo, Map.class);
                if (data == null) data = new TreeMap<String, String>();//未登录

                // Q.h.url_map is changed in place, so uid and token stay in it between calls.
                Q.h.url_map.put("uid", data.get("id"));
                Q.h.url_map.put("token", data.get("token"));

                final String urlJson = gson.toJson(Q.h.url_map);
                Log.e("urlJson", urlJson);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(urlJson) + ")");
                    }
                });
                break;
            case "version":
                //版本信息
                String versionName = fun.getAppVersionName(activity);
                SharedPreferences preferences=activity.getSharedPreferences("USER_info", Context.MODE_PRIVATE);
                // zcys is empty on the first call for a given versionName and reads zcys on later
                // calls, because the key is written just below before the reply is sent.
                String zcys=preferences.getString("KEY_zcys"+versionName,"");
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("KEY_zcys"+versionName, "zcys");
                // commit writes synchronously, so the flag is saved before the reply is built.
                editor.commit();
                // version joins the package versionName and the stored h5url with a dot, so 1.2.0
                // and 12 give 1.2.0.12. The JSON is then placed inside single quotes as a JS
                // string literal.
                final String data_zcys="{\"zcys\":\""+zcys+"\",\"version\":\""+versionName+"."+fun.getH5url(activity)+"\"}";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:" + callback + "('"+data_zcys+"')");
                    }
                });
                break;
            case "videos_up":
                //视频上传
                break;
            default:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any other action name is used directly as a key in USER_info. When the
                        // value is empty or absent, nothing is sent and the page's callback is
                        // never called.
                        String data_user_all =  activity.getSharedPreferences("USER_info", Context.MODE_PRIVATE).getString(actions, "");
                        if (!TextUtils.isEmpty(data_user_all)) {
                            Log.e("default", callback+"|"+data_user_all);
                            mWebView.loadUrl("javascript:" + callback + "("+JSONObject.quote(data_user_all)+",'')");
                        }
                    }
                });
                break;
            case "h5url":
                //当前code
                break;
            case "ossStatus":
                //oss上传状态
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current Q.h.ossStatus is sent as text inside single quotes.
                        mWebView.loadUrl("javascript:" + callback + "('"+Q.h.ossStatus+"')");
                    }
                });
                break;
            case "get_dtkl":
                //从本地缓存获取dtkl数据
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String user_id="";
                        String js_callback=callback;
                        // For example, callback 42,onData reads USER_info_dtkl_42 and calls
                        // onData. With no comma, the whole string is the function name and the
                        // file with an empty id is read.
                        String[] gets = callback.split(",");
                        if (gets.length>1) {
                            user_id=gets[0];
                            js_callback=gets[1];
                        }
                        String userInfo = activity.getSharedPreferences("USER_info_dtkl_"+user_id, Context.MODE_PRIVATE).getString("KEY_DATA", "");
                        // The stored string is sent even when empty, quoted as "".
                        mWebView.loadUrl("javascript:"+ js_callback +"("+JSONObject.quote(userInfo)+",'')");
                    }
                });
                break;
        }
    }

    /**
     * 生单的手机信息
     * @return
     */
    private static Map pInfo(Activity activity) {
        Map<String, String> info = new TreeMap<String, String>();
        // The status-bar height passes through DensityUtil.px2dip, while the other sizes are
        // reported as raw pixels.
        info.put("statusBarFrame_height", getStatusBarHeight(activity) + "");
        // This is the content view's top within the window, reported under navigationBar_height.
        // It is 0 before layout has run.
        int height = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        info.put("navigationBar_height", height + "");

        WindowManager wm = activity.getWindowManager();
        // The display size in pixels comes from the deprecated Display getters.
        int width = wm.getDefaultDisplay().getWidth();
        int height_phone = wm.getDefaultDisplay().getHeight();

        info.put("bounds_width", width + "");
        info.put("bounds_height", height_phone + "");

        String uuid = getUniqueID(activity);
        info.put("uuid", uuid + "");
        // 获取手机的型号
        String phoneType = getSystemModel();
        info.put("model", phoneType);
        String brand = getDeviceBrand();
        info.put("brand", brand);
        String systemVersion = getSystemVersion();
        info.put("systemVersion", systemVersion);
        String os = "android";
        info.put("os", os);
        // version is the package versionName, with .h5url added when an h5url is stored.
        if (fun.getH5url(activity).isEmpty()){
            info.put("version",getAppVersionName(activity));
        }else{
            info.put("version",getAppVersionName(activity)+"."+fun.getH5url(activity));
        }
        Log.e("info", info + "");
        return info;
    }

    /**
     * 获取软件的版本name
     *
     * @return
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            // This looks up the fixed package name com.lornelia.gyyjks, while
            // fun.getAppVersionName uses the context's package name. Both return an empty string
            // on failure.
            PackageInfo pi = pm.getPackageInfo("com.lornelia.gyyjks", 0);
            versionName = pi.versionName;
            // A null or empty versionName is returned as an empty string.
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception", e);
        }
        return versionName;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 得到 品牌
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 得到 系统版本号
     */
    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取状态栏高度
     *
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // This looks up the framework dimen status_bar_height; getIdentifier returns 0 when the
        // name does not exist.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return DensityUtil.px2dip(activity, resources.getDimensionPixelSize(resourceId));
    }

    /**
     * 得到全局唯一UUID
     */
    public static String getUniqueID(Context context) {
        String uniqueId = "";
        // The result of this check is not used. If a telephony call below throws, for example
        // SecurityException without permission, the catch returns an empty string.
        ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice, androidId, simSerialNumber;

            // Adding an empty string turns a null result into the text null, so hashCode can still
            // be called.
            tmDevice = "" + tm.getDeviceId();
            simSerialNumber = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android
                    .provider.Settings.Secure.ANDROID_ID);

            // The high 64 bits are the Android ID hash, sign-extended. The low 64 bits OR the
            // device id hash shifted up 32 with the sign-extended SIM serial hash. The same three
            // inputs always give the same UUID.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | simSerialNumber
                    .hashCode());
            uniqueId = deviceUuid.toString();
        } catch (Exception e) {
            e.printStackTrace();
            uniqueId = "";
        }
        return uniqueId;
    }
}
