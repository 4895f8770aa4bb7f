/*
 * Main screen that shows a startup layout, hosts web-page fragments switched by a bottom
 * navigation bar, and checks for a new bundle of static web resources. onCreate sets up the
 * window, the storage folders under the app files directory, the fragments and two main-thread
 * timers. One timer ends the startup layout by opening the login page; the other polls Q.h.navid
 * so other code can ask for a tab change. The static fields mpage, lin1, lin2 and the fragments
 * are reachable from other classes. On the second resume a version request runs, and a "0000"
 * reply downloads a zip into the down folder and unpacks it into html.
 */
package com.lornelia.gyyjks;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lornelia.gyyjks.util.ActivityHook;
import com.lornelia.gyyjks.util.Q;
import com.lornelia.gyyjks.util.Unzip;
import com.lornelia.gyyjks.util.fun;
import com.lornelia.gyyjks.util.myCallBack;
import com.lornelia.gyyjks.util.page_href;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class MainActivity extends AppCompatActivity {
    private BottomNavigationView navigation;
    private static FragmentOne fragmentOne;//首页
    private static FragmentFive fragmentFive;//界面5
    /**
     * Number of the visible tab. Fragments compare it with their own tab number in onResume
     * (FragmentTwo uses 2), and showNav sets it to 1.
     */
    public static int mpage = 1;
    /**
     * Counts onResume calls for user_yz, so the version check runs only on the second resume.
     */
    private int version_p = 0;
    //启动画面
    public static LinearLayout lin1 ;
    public static  LinearLayout lin2 ;

    /**
     * Progress of the startup timer, raised in steps of 10 by runnable1; reaching 250 makes it
     * jump to 1000.
     */
    private int lin_time =0 ;

    private String peopleListJson = "";
    private MainActivity _this  = this ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //hook获取屏幕角度的api，避免报错
        ActivityHook.hookOrientation(this);
        super.onCreate(savedInstanceState);
        //hook透明背景的activity，避免报错
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityHook.convertActivityFromTranslucent(this);
        }
        setContentView(R.layout.activity_main);
        WindowManager.LayoutParams mparam = getWindow().getAttributes();
        mparam.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // setbarcolor clears the translucent flag that was just set and draws a transparent status
        // bar with a fullscreen layout instead, so content extends behind the status bar.
        setbarcolor();
        // Must be set before file_cj, which builds its folder paths from it; downloadFileres later
        // uses the same base.
        Q.h.space_path = this.getFilesDir().getAbsolutePath() ;
        file_cj();//创建文件夹
        lin1 = findViewById(R.id.lin1);
        lin2 = findViewById(R.id.lin2);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Both timers post to the main thread after 50 ms and then repost themselves; onDestroy
        // removes them.
        handler1.postDelayed(runnable1, 50);//启动定时器
        handler2.postDelayed(runnable2, 50);//启动定时器
        init();

        Q.h.osid = Settings.System.getString(getContentResolver(), Settings.System.ANDROID_ID);//获取手机唯一值
        //本地存储缓存
        SharedPreferences sp = getSharedPreferences("USER_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writing h5url back with its stored value keeps any saved version, and on first launch
        // seeds it with Q.h.ass_version. KEY_DATA is emptied on every launch, and commit writes
        // synchronously.
        editor.putString("h5url",  sp.getString("h5url", Q.h.ass_version+"")); //他不允许空值，所以没有保存的版本时给了默认值
        editor.putString("KEY_DATA", "");
        editor.commit();

        //授权访问权限(一次性提交所有权限到手机上)
        String[] otherPermissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NOTIFICATION_POLICY ,
        };

        // Only the first entry, coarse location, is checked; if it is denied the whole list is
        // requested at once with request code 0.
        if (checkSelfPermission(otherPermissions[0]) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(otherPermissions, 0);
        }

        }

    private void setbarcolor() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Context ctx) {
        // Looks up the platform's status_bar_height dimension by name and returns 0 if that
        // identifier is not found.
        int result = 0;

        Resources res = ctx.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }

        return result;
    }
    //主界面初始化
    private void init() {
        // Both fragments are added hidden in one transaction, then showNav reveals the first; they
        // are kept in the static fields that showNav and onActivityResult use.
        fragmentOne = new FragmentOne();
        fragmentFive = new FragmentFive();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content, fragmentOne, "one")
                .add(R.id.content,fragmentFive)                         ;
        transaction.hide(fragmentOne)
                .hide(fragmentFive)                   ;
        transaction.commit();
        showNav(R.id.navigation_one);
    }

    //主界面切换
    public void showNav(int id) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Hiding both first means at most one fragment is visible after the commit. For any id
        // other than navigation_one no case matches, the transaction is never committed and the
        // screen stays as it was.
        transaction.hide(fragmentOne)
                .hide(fragmentFive)  ;
        switch (id) {
            case R.id.navigation_one:
                transaction.show(fragmentOne);
                transaction.commit();
                // mpage is set before the direct onResume call so the fragment's own mpage check
                // sees its tab as current.
                mpage = 1;
                // Showing a hidden fragment does not call onResume, so it is called directly; the
                // onr check skips this until the fragment has resumed once on its own.
                if(fragmentOne.onr){
                    fragmentOne.onResume();
                }
                break;
        }
    }

    final Handler handler1 = new Handler();
    Runnable runnable1 = new Runnable() {
        public void run() {

            // Trace: starting at 0, each run adds 10 and reposts after 30 ms. The 26th run, about
            // 800 ms after start, sees 250, sets 1000 and waits 1 s. The next run opens the login
            // page, swaps lin1 for lin2 and does not repost.
            if (lin_time >= 1000) {
                page_href.go_page(_this,"://page/user_login","login");
                lin2.setVisibility(View.VISIBLE);
                lin1.setVisibility(View.GONE);
            } else if (lin_time >= 850) {
                page_href.go_page(_this,"://page/user_login","login");
            } else if (lin_time >= 250) {
                lin_time = 1000;
                handler1.postDelayed( this,  1000);
            } else {
                lin_time += 10;
                handler1.postDelayed( this,  30);
            }
        }
    };
    //时间器，监测判断该加载那个页面
    final Handler handler2 = new Handler();
    Runnable runnable2 = new Runnable() {
        public void run() {

            // Other code requests a tab by setting Q.h.navid to a menu id; it is reset to 0
            // afterwards so each request is acted on once. The check repeats every 100 ms until
            // onDestroy.
            if (Q.h.navid > 0) {
                showNav(Q.h.navid);
                // setSelectedItemId also fires the listener, which calls showNav a second time for
                // navigation_one.
                navigation.setSelectedItemId(Q.h.navid);//触发 onNavigationItemSelected
                Log.e("navid", Q.h.navid+"");
                Q.h.navid = 0;
            }
            handler2.postDelayed( this,  100);
        }
    };



    @Override
    protected void onDestroy() {
        // Removing the callbacks stops both self-reposting timers, so they do not keep running
        // after the activity is gone.
        handler1.removeCallbacks(runnable1);
        handler2.removeCallbacks(runnable2);
        super.onDestroy();
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_one:
                    showNav(R.id.navigation_one);
                   return true;
            }
            // Returning false for any other id tells the bar not to show that item as selected.
            return false;
        }
    };

    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a first press at time t shows the toast and stores t. A second press before
            // t+2000 ms finishes the activity, and a later one shows the toast again. The back key
            // is consumed either way.
            if ((System.currentTimeMillis() - exitTime) > 2000)  //System.currentTimeMillis()无论何时调用，肯定大于2000
            {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    //创建文件夹
    public void file_cj() {
        // Builds <space_path>/<app_scheme> and its down and html subfolders, which downloadFileres
        // writes into; mkdirs creates any missing parents, and its return value is not checked.
        String dirPath = Q.h.space_path+"/"+ Q.h.app_scheme ;
        File dir = new File(dirPath);
        if(!dir.exists()){ //创建appFile文件夹
            dir.mkdirs();
        }

        String dirPath2 =Q.h.space_path+"/"+ Q.h.app_scheme+"/down" ;
        File dir2 = new File(dirPath2);
        if(!dir2.exists()){ //创建down文件夹
            dir2.mkdirs();
        }

        String dirPath3 =Q.h.space_path+"/"+ Q.h.app_scheme+"/html" ;
        File dir3 = new File(dirPath3);
        if(!dir3.exists()){ //创建html文件夹
            dir3.mkdirs();
        }
    }

    public static final int REQUEST_CODE = 1012;
    public static final int REQUEST_CODE_SCAN = 111;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only scan results with RESULT_OK and a non-null intent are handled; other request codes,
        // including REQUEST_CODE, get only the super call.
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // 获取扫描结果
                    String content = data.getStringExtra("codedContent");
                    Log.e("扫描结果为：", content);
                    // 将扫描出的信息显示出来（作为JS字符串转义传入）
                    fragmentFive.mWebView.loadUrl("javascript:"+ Q.h.sweep + "("+ JSONObject.quote(content) +")");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but user_yz fetches on only one of them.
        user_yz();  //版本检查
    }

    //版本检查
    public void user_yz() {
        // Trace: the first resume sees 0 and only increments to 1. The second sees 1, fetches and
        // increments to 2, and every later resume skips. The first resume happens during launch,
        // so the check waits until the activity comes back to the front.
        if (version_p == 1) {
            getDataAsync();  //获取版本
        }

        version_p += 1;
    }
    // 获取数据
    private void getDataAsync() {
        String h5url =   fun.getH5url(this)  ;
        // An empty stored version is sent as "0"; for example, version 1024 gives
        // <api_url>/version/index/version/1024/os/android/.
        if(h5url.isEmpty()) h5url = "0" ;
        String url = Q.h.api_url+"/version/index/version/"+h5url+"/os/android/"  ;
        Log.e("url",url);

        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        // Callbacks run on an OkHttp background thread. Network failures are ignored and no retry
        // is made.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    //处理拿到的数据
                    Log.e("Q", "获取数据成功了");
                    String result = response.body().string();
                    Log.e("Q", "response.code()==" + result);
                    Gson gson  = new Gson();
                    try {
                        // The download starts only if the reply is a JSON object whose code is the
                        // string "0000", with the zip URL in down; a reply that does not parse
                        // into a map throws inside the try and is logged.
                        Map<String,String> mData2  = gson.fromJson(result,Map.class);
                        String code =mData2.get("code");
                        if("0000".equals(code)){
                            Log.e("DOWNLOAD", "download...");
                            downloadFileres(mData2.get("down")) ;
                        }
                    } catch (Exception e) {
                        //应答不是JSON对象
                        Log.e("Q", "invalid answer: " + result, e);
                    }

                }
                // Releases the response after both successful and unsuccessful replies.
                response.close();
            }
        });
    }

    //下载静态资源包
    private void downloadFileres(final String url) {
        final long startTime = System.currentTimeMillis();
        Request request = new Request.Builder().url(url).build();
        final Call call = new OkHttpClient().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                e.printStackTrace();
                Log.e("DOWNLOAD", "download failed");
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                BufferedSink sink = null;
                try {
                    String path = Q.h.space_path +"/"+ Q.h.app_scheme+"/down" ;
                    String path2 = Q.h.space_path +"/"+ Q.h.app_scheme+"/html" ;

                    // The file name is the part after the last slash, so a URL ending in
                    // /res/1024.zip gives 1024.zip, which is saved in the down folder.
                    final String name = url.substring(url.lastIndexOf("/") + 1) ;
                    final File file = new File(path, name);
                    Log.e("dest", "" + file);
                    Log.e("Path2", path2  );
                    BufferedSource source = response.body().source();
                    // Streams the body straight into the file, overwriting any file already there
                    // with the same name.
                    sink = Okio.buffer(Okio.sink(file));
                    sink.writeAll(source);
                    sink.close();

                    // Extracts into the html folder; the version is saved only through this
                    // callback, when it reports 1.
                    Unzip.upZipFile(file, path2, false,new myCallBack() {
                        @Override
                        public void fail(int i) {
                            Log.e("error", ""+i) ;
                            //i == 1 时保存资源包版本
                            if (i == 1) {
                                // Example: 1024.zip yields 1024, stored under the same h5url key
                                // that onCreate seeds.
                                String version = name.replace(".zip", "");//截取出文件名字
                                Log.e("h5url", version);
                                //sp保存结果
                                SharedPreferences sp = _this.getSharedPreferences("USER_info", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("h5url", version);
                                editor.commit();

                            }
                        }

                    });

                    Log.e("DOWNLOAD", "download success ");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DOWNLOAD", "download failed");
                } finally {
                    // Closes the sink on the failure path, where writeAll or an earlier step threw
                    // before the explicit close.
                    if(sink != null) sink.close();
                }
            }
        });

    }

}
