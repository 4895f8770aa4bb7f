/*
 * Points the inherited fields at one.html, tab 1 and the one_resume() script call for the home
 * tab.
 */
package com.lornelia.gyyjks;

//首页
public class FragmentOne extends FragmentTwo {
    public FragmentOne() {
        page = "/page/one.html";
        tab = 1;
        resume = "one_resume()";
    }
}
