/*
 * Hosts the second tab as a WebView that loads a bundled HTML page from the base returned by
 * fun.getAss_url, and lets that page call back into native code through three bridge methods
 * exposed under the name QQQ. onCreateView inflates the layout, configures the WebView through
 * initView and starts the load. It then installs the clients that turn JavaScript alert and
 * confirm calls into native dialogs. The bridge methods pass the activity and the WebView to
 * page_href, page_get and page_set. onResume re-runs a page script only while MainActivity.mpage
 * says this tab is the current one.
 */
package com.lornelia.gyyjks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lornelia.gyyjks.util.Q;
import com.lornelia.gyyjks.util.fun;
import com.lornelia.gyyjks.util.page_get;
import com.lornelia.gyyjks.util.page_href;
import com.lornelia.gyyjks.util.page_set;

public class FragmentTwo extends Fragment {
    WebView mWebView ;
    private ConstraintLayout mcontainer ;
    /**
     * Becomes true on the first onResume and stays true, so a host can tell that the view and
     * mWebView exist before calling onResume itself, as MainActivity does with the same-named flag
     * on FragmentOne.
     */
    public boolean onr =false ;
    //页面、tab序号和页面恢复时调用的js
    String page = "/page/two.html" ;
    /**
     * Compared with MainActivity.mpage in onResume; resume is the page script run there, through a
     * javascript: URL, when the two match.
     */
    int tab = 2 ;
    String resume = "two_resume()" ;
    public FragmentTwo() {
        // Required empty public constructor
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View mview  =inflater.inflate(R.layout.fragment_two, container, false);
        mWebView = mview.findViewById(R.id.webview);
        // initView runs before loadUrl so JavaScript, DOM storage, the user agent suffix and the
        // QQQ bridge are already set for the first page load.
        initView();
        String url =fun.getAss_url( getActivity() )+page ;
        mWebView.loadUrl(url);
        // Only the client set last stays attached, so this plain client is replaced at once by the
        // one below.
        mWebView.setWebViewClient(new WebViewClient());


        mWebView.setWebViewClient(new WebViewClient(){
            /**
             * 证书错误时取消加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        //长按无效
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView starts no text selection
                // or context menu of its own.
                return true;
            }
        });



        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
            //处理JS中的alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //自定义对话框
                new AlertDialog.Builder(view.getContext())
                        .setTitle("操作提示")
                        .setMessage(message)
                        .setPositiveButton("确定",null)
                        .setCancelable(false)
                        .create()
                        .show();
                //一定要调用这个方法，否则页面会出现假死
                result.confirm();
                // confirm is called right after show rather than from the button, so page script
                // continues at once while the dialog stays open; returning true stops the WebView
                // from showing its own alert.
                return true;
            }
            //处理JS中的confirm
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the only way out is one of the two buttons:
                // OK makes the page's confirm() return true and Cancel makes it return false.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("操作提示")
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
        return mview ;
    }


    /**
     * 设置WebView的属性
     */
    private void initView() {
        mWebView.setHorizontalScrollBarEnabled(false);//水平不显示
        mWebView.setVerticalScrollBarEnabled(false); //垂直不显示
        WebSettings webSettings = mWebView.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        // Appends ";app/" plus Q.h.app_scheme to the stock user agent so pages and servers can
        // tell that requests come from this app.
        webSettings.setUserAgentString(webSettings.getUserAgentString()+";app/"+ Q.h.app_scheme);
        // JS接口 前面是注入接口 后面是调用接口
        mWebView.addJavascriptInterface(this, "QQQ");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存
        webSettings.setSupportZoom(true); //设置出现缩放工具
        webSettings.setBuiltInZoomControls(true); //出现缩放工具 是否显示缩放按钮，默认false
        //不显示webview缩放按钮
        webSettings.setDisplayZoomControls(false);
        //缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setDomStorageEnabled(true); //开启DOM
        webSettings.setUseWideViewPort(true);//支持viewport
        //设置屏幕宽度自适应
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
    }
    @JavascriptInterface
    public void go_page(String home_url ,String args){
        page_href.go_page(getActivity(),home_url,args) ;
    }

    /**
     * Passes mWebView along with key and type, so page_get can act on this page's WebView.
     */
    @JavascriptInterface
    public void get_info(String key,String type){
        page_get.get_info(getActivity(),mWebView,  key,   type);
    }
    @JavascriptInterface
    public void set_info(String key,String type){
        page_set.set_info(getActivity(),mWebView,  key,   type);
    }
    @Override
    public void onPause() {
        //切换动画
        super.onPause();
        // Runs on every pause and applies the ani_right_get_into / ani_left_sign_out pair to the
        // activity's next transition.
        getActivity().overridePendingTransition(R.anim.ani_right_get_into, R.anim.ani_left_sign_out);
    }
    @Override
    public void onResume() {
        super.onResume();
        onr = true;
        Log.e("two","two"+ MainActivity.mpage) ;
        // Only the selected tab acts on resume. With mpage 2 the status bar is switched through
        // fun.setAndroidNativeLightStatusBar and two_resume() runs in the page; with mpage 1
        // nothing happens.
        if(MainActivity.mpage == tab){
            fun.setAndroidNativeLightStatusBar(getActivity(),true);
            mWebView.loadUrl("javascript:"+resume);
        }

    }
}
