/*
 * Static helpers for an Android app: status-bar styling, whole-file text read and write, MD5 hex
 * digests and a JSON token check built on them, URL encoding, escape decoding, version lookups,
 * download-name detection, directory listing, toasts and CJK character tests. The methods are
 * mostly independent. sign calls MD5, isChinese(String) calls isChinese(char), and getAss_url
 * reads the stored h5url preference through getH5url and compares it with values on Q.h.
 * oss_video_up_request sends an asynchronous OkHttp GET and, when the reply has a matching code,
 * deletes a local video file and runs the caller's callback. Several methods catch failures and
 * return an empty string, null or false instead of throwing.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class fun {
    /**
     * 是否将状态栏文字设为黑色
     *
     * @param activity
     * @param dark     false 白色,true 黑色
     */
    public static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        // Both branches replace the whole set of system UI flags rather than adding to the current
        // ones. LAYOUT_FULLSCREEN is kept in each case so content can draw under the status bar.
        View decor = activity.getWindow().getDecorView();
        if (dark) {
            // LIGHT_STATUS_BAR is the flag that turns status-bar icons and text dark. It only has
            // an effect from API 23 on.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }
    //写入文本文件
    public static void writeFileSdcardFile(String fileName,String write_str){
        // FileOutputStream truncates an existing file, so each call replaces the whole content.
        // try-with-resources closes the stream even when the write fails.
        try(FileOutputStream fout = new FileOutputStream(fileName)){
            // getBytes() without a charset uses the platform default, which is UTF-8 on Android.
            // readFileSdcardFile decodes with the same default.
            byte [] bytes = write_str.getBytes();
            fout.write(bytes);
        }
        catch(Exception e){
            // A failure is only printed, so the caller gets no sign that nothing was written.
            e.printStackTrace();
        }
    }
    /**
     * 读取文本文件中的内容
     *
     * @return
     */
    public static String readFileSdcardFile(String fileName) {
        // This stays empty when the file is missing or unreadable, so an empty file and a failed
        // read look the same to callers.
        String res = "";
        try (FileInputStream fin = new FileInputStream(fileName)) {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            int len = 0;
            // The loop reads 1 KB chunks until read returns -1. Only the first len bytes of each
            // chunk are copied, so a short last read of, say, 300 bytes adds no stale data from
            // the earlier chunk.
            while ((len = fin.read(buffer)) != -1) {
                sb.write(buffer, 0, len);
            }
            // The whole byte buffer is decoded in one step, so a multi-byte character split across
            // two chunks still comes out intact.
            res = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 制定对象md5
     * @param private_token 秘钥
     * @return
     */
    public static String MD5(String private_token) {
        try {
            // The method hashes the UTF-8 bytes of the input and renders the 16-byte digest as 32
            // lowercase hex characters.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(private_token.getBytes("UTF-8"));
            StringBuffer md5token = new StringBuffer();
            for (byte b : md5.digest()) {
                // b & 0xFF maps the signed byte to 0..255, so -1 prints as ff instead of a
                // sign-extended value. %02x pads to two digits, so 10 becomes 0a.
                md5token.append(String.format("%02x", b & 0xFF));
            }
            return md5token.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A null result reaches sign, where rt.equals(null) simply gives false.
            return null;
        }
    }


    /**
     * 数据校验
     * @param postData 提交的数据
     * @return
     */
    public static boolean sign(String postData){
        if (postData==null){
            return false;
        }
        // HTML escaping is off, so characters such as <, > and = are written literally. The
        // rebuilt JSON must match the text the sender hashed character for character.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        JsonObject data = gson.fromJson(postData, JsonObject.class);
        if (data!=null && data.has("token")){
            String rt=data.get("token").getAsString();
            // The token is removed before re-serialising because it is checked against the object
            // without itself. The remaining members keep their parsed order.
            data.remove("token");
            String json_d=gson.toJson(data);
            // The data is valid only when the token equals the MD5 hex of the rest of the object.
            // For example, {"a":1,"token":T} is accepted when T is the MD5 of {"a":1}.
            if (rt.equals(MD5(json_d))){
                return  true;
            }else {
                return  false;
            }
        }else{
            return false;
        }
    }
    /**
     * 将文本转换为传输安全字符
     * @return
     */
    public static String toURLEncoded(String uri) {
        String strReturn = "";
        // Null and empty input both return an empty string without calling the encoder.
        if (uri == null || uri.equals("")){
            return strReturn;
        }else{
            try {
                // URLEncoder uses form encoding: a space becomes + and every other reserved or
                // non-ASCII character becomes %XX for each of its UTF-8 bytes. For example, "a b"
                // gives a+b and é gives %C3%A9.
                strReturn = java.net.URLEncoder.encode(new String(uri.getBytes(), "UTF-8"), "UTF-8");
            } catch (Exception e) {
                // Any failure also gives an empty string, which callers cannot tell apart from
                // empty input.
                return strReturn;
            }
        }
        return strReturn;
    }
    /**
     * 将传输吗转换为文本
     * @return
     */
    public static String toURLDecoded(String uri) {
        String strReturn = "";
        if (uri == null || uri.equals("")){
            return strReturn;
        }else{
            try {
                // URLDecoder turns + back into a space and %XX sequences into UTF-8 bytes. A
                // malformed escape such as a trailing % throws IllegalArgumentException, and the
                // catch turns it into an empty string.
                strReturn = java.net.URLDecoder.decode(new String(uri.getBytes(), "UTF-8"), "UTF-8");
            } catch (Exception e) {
                return strReturn;
            }
        }
        return strReturn;
    }
    /**
     * 获取文件是否存在
     *
     * @param strFile
     * @return
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            // Only existence is checked, so a directory path also returns true. A null path makes
            // the File constructor throw, which the catch turns into false.
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 获取安装包的VERSION_NAME
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getApplicationContext().getPackageManager();
            // The lookup uses this app's own package name from the context, so the result is this
            // package's versionName. The result stays empty if the lookup fails.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return versionName;
    }

    /**
     * 将unicode字符串 转换为文本格式
     *
     * @param str
     * @return
     */
    public static String decode(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            // The string is scanned left to right. Each backslash-u (or backslash-U) escape
            // followed by four hex digits becomes that one UTF-16 unit; everything else, including
            // a lone backslash, is copied as is.
            if (str.charAt(i) == '\\') {
                if ((i < len - 5) && ((str.charAt(i + 1) == 'u') || (str.charAt(i + 1) == 'U'))) {
                    try {
                        sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                        // Adding 5 here plus the loop's ++ skips all six characters of the escape.
                        i += 5;
                    } catch (NumberFormatException localNumberFormatException) {
                        sb.append(str.charAt(i));
                    }
                } else {
                    sb.append(str.charAt(i));
                }
            } else {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * 将unicode字符串 讲HTML转译字符转换为文本格式
     *
     * @return
     */
    public static String decode2(String str) {
        if (str == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int len = str.length();
        int beginIndex = -1;
        int endIndex = -1;
        int tmp = -1;
        int c = -1;
        for (int i = 0; i < len; i++) {
            // Only &# sequences are handled, as decimal numeric character references. For example,
            // &#65; becomes A.
            if ((str.charAt(i) == '&') && (i + 1 < len) && (str.charAt(i + 1) == '#')) {
                beginIndex = i + 2;
                c = -1;
                // The semicolon is searched from i+2 up to but not including i+10, so at most 8
                // characters fit between &# and the semicolon.
                for (int j = beginIndex; j < i + 10 && j < len; j++) {
                    if (str.charAt(j) == ';') {
                        endIndex = j;
                        // c works both as a found-flag and as the radix: -1 means no semicolon was
                        // found, and 10 means the digits are parsed as decimal.
                        c = 10;
                        break;
                    }
                }

                if (c != -1) {
                    tmp = Integer.parseInt(str.substring(beginIndex, endIndex), c);
                    // The cast to char keeps only the low 16 bits, so the number is treated as a
                    // single UTF-16 unit.
                    sb.append((char) tmp);
                    // Jumping to the semicolon makes the loop's ++ resume right after the
                    // reference.
                    i = endIndex;
                } else {
                    // With no semicolon in range, only the & is copied and the scan continues at
                    // the #.
                    sb.append(str.charAt(i));
                }
            } else {
                sb.append(str.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * UNICODE 字符转换
     *
     * @param str
     * @return
     */
    public static String stringToUnicode(String str) {
        StringBuffer unicode = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            unicode.append("\\u" + Integer.toHexString(str.charAt(i)));
        }

        return unicode.toString();
    }

    /**
     * 获取URL文件名
     *
     * @param url
     * @return
     */
    public static String getFileName(String url) {
        String filename = "";
        try {
            URL myURL = new URL(url);
            // The connection is opened only to read the response headers; getHeaderFields is what
            // sends the request.
            URLConnection conn = myURL.openConnection();
            if (conn == null) return null;
            Map<String, List<String>> hf = conn.getHeaderFields();
            if (hf == null) return null;
            Set<String> key = hf.keySet();
            if (key == null) return null;

            // Every header is searched for the text filename, not only Content-Disposition. The
            // outer loop stops after the first header containing it; within that header, the last
            // matching value wins.
            for (String k : key) {
                List<String> values = hf.get(k);

                boolean findout = false;
                for (String value : values) {
                    try {
                        // Header values arrive decoded as ISO-8859-1. Re-reading those same bytes
                        // as GBK recovers names that the server sent as GBK bytes.
                        value = new String(value.getBytes("ISO-8859-1"), "GBK");
                        int n = value.indexOf("filename");
                        if (n >= 0) {
                            String fname = value.substring(n + 8);
                            // The name is everything after filename and then after the first =.
                            // For example, attachment; filename=a.mp4 gives a.mp4, and any quotes
                            // around the name are kept.
                            filename = fname.substring(fname.indexOf("=") + 1);
                            findout = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                if (findout) break;
            }
            // Only HTTP connections are disconnected explicitly.
            if (conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (filename == null || "".equals(filename)) {
            filename = url.substring(url.lastIndexOf("/") + 1);
        }
        return filename;
    }

    /**
     * 获取该目录下所有的文件路径
     *
     * @param dir
     * @return
     */
    public static List<String> getFilesAllName(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, and the method then returns
        // null. An existing empty directory gives an empty list.
        if (files == null) {
            Log.e("error", "空目录");
            return null;
        }

        List<String> s = new ArrayList<>();

        // Only direct children are listed, as absolute paths, in whatever order listFiles returns
        // them.
        for (int i = 0; i < files.length; i++) {
            s.add(files[i].getAbsolutePath());
        }
        return s;
    }

    /**
     * get arrayList last element
     *
     * @param list
     * @return
     */
    public static <T> T getLastElement(final List<T> list) {

        // The list must not be empty; an empty list gives index -1, and get throws
        // IndexOutOfBoundsException.
        final int lastIndex = list.size() - 1;
        return list.get(lastIndex);
    }

    public static void ShowToast(Context context, String mstr) {
        Toast toast = Toast.makeText(context, mstr, Toast.LENGTH_LONG);
// 调用setText(CharSequence s)方法设置要显示的内容
        toast.setText(mstr);
// 显示Toast
        toast.show();
    }

    /**
     * 判断是否为中文字符
     *
     * @param c
     * @return
     */
    public static boolean isChinese(char c) {
        // Only chars from 0x4E00 to 0x9FA5 inclusive, the main CJK unified ideograph block, count.
        // Ideographic punctuation such as U+3001 lies outside this range and returns false.
        if (c >= 0x4E00 && c <= 0x9FA5) {
            return true;
        }
        return false;
    }

    /**
     * 判断一段字符串是否有中文
     *
     * @param str
     * @return
     */
    public static boolean isChinese(String str) {
        if (str == null) return false;
        // The loop returns on the first ideograph found. A null or empty string returns false.
        for (char c : str.toCharArray()) {
            if (isChinese(c)) return true;
        }
        return false;
    }

    /**
     * 获取本地版本号
     * @param activity
     * @return
     */
    public static String getH5url(Activity activity){
        // This reads the h5url string from the private USER_info preferences and returns empty
        // when it was never stored.
        return  activity.getSharedPreferences("USER_info", Context.MODE_PRIVATE).getString("h5url", "");
    }
    
    public static String getAss_url(Activity activity) {
        // This is the result when no larger local h5url number is stored.
        String ass_url = Q.h.ass_url + Q.h.app_scheme;
        if (!getH5url(activity).isEmpty()) {
            Log.e("h5url", getH5url(activity) + "|" + Q.h.ass_version);
            if (Integer.parseInt(getH5url(activity)) > Q.h.ass_version) {
                Log.e("h5url", getH5url(activity) + "|" + Q.h.ass_version);
                ass_url = "file://" + Q.h.space_path + "/" + Q.h.app_scheme + "/html/" + getH5url(activity) + "/" + Q.h.app_scheme;
            }
        }
        return ass_url;
    }
    //删除字符串中的某个下标
    public String strs_del(String strs,int ii){
        // The method splits on commas and rebuilds the list without the element at index ii, so
        // "a,b,c" with ii = 1 gives a,c. An index outside the range returns all elements. Trailing
        // empty items are dropped by split.
        String[] st_s=strs.split(",");
        String strs_ss="";
        for(int i=0;i<st_s.length;i++){
            if(i!=ii){
                strs_ss=strs_ss+(TextUtils.isEmpty(strs_ss) ? "" : ",")+st_s[i];
            }
        }
        return  strs_ss;
    }

    static void oss_video_up_request(String exam_no ,String status,CallBack callBack){
        // exam_no and status become path segments of a GET request to Q.h.api_url.
        String url=Q.h.api_url+"/xcvideos/set_status/exam_no/"+exam_no+"/status/"+status;
        Log.e("url",url);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once. Both callbacks run later on an OkHttp background thread, so
        // callBack.execute runs off the UI thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            // A network failure is ignored: no file is deleted and callBack is never called.
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // body().string() reads the whole body and can be called only once per
                    // response.
                    final String data = response.body().string();
                    Log.e("Q","response.code()=="+data);
                    Gson gson = new Gson();
                    try {
                        // With raw Map.class, Gson stores JSON numbers as Double. So only a string
                        // code of "0003" matches here; a numeric 3 would read as 3.0.
                        Map<String, String> status_m = gson.fromJson(data, Map.class);
                        // A reply without a code field throws NullPointerException at this point,
                        // and the catch below logs it.
                        String code_c=status_m.get("code").toString();
                        if(code_c.equals("0003")){
                            String videoPath=Q.h.space_path+"/down/"+exam_no+".mp4";//删除本地视频文件
                            Log.e("data",videoPath);
                            // The deletion call comes before callBack.execute, so the callback
                            // runs only after StorageCleanUtils.deleteFolderFile has returned.
                            StorageCleanUtils.deleteFolderFile(videoPath,true);
                            callBack.execute();
                        }
                    } catch (Exception e) {
                        //应答不是带code的JSON
                        Log.e("Q", "invalid answer: " + data, e);
                    }
                }
                // The response is closed whether or not the reply was successful.
                response.close();
            }
        });
    }



}
