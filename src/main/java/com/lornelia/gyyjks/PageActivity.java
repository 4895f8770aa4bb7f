/*
 * Shows one H5 page in a new FragmentTwo that fills the activity's content area. The page path and
 * query string come from the home_url and args intent extras, which page_href.go_page puts there.
 */
package com.lornelia.gyyjks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

//显示 page_href.go_page 打开的H5页面
public class PageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String args = getIntent().getStringExtra("args");
        // home_url must be present, because a null extra makes replace throw; a missing or empty
        // args adds no query string.
        FragmentTwo fragment = new FragmentTwo();
        //"://page/user_login" -> "/page/user_login.html?args"
        fragment.page = getIntent().getStringExtra("home_url").replace("://", "/") + ".html"
                + (TextUtils.isEmpty(args) ? "" : "?" + args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
