/*
 * Points the inherited fields at five.html, tab 5 and the five_resume() script call.
 */
package com.lornelia.gyyjks;

//界面5
public class FragmentFive extends FragmentTwo {
    public FragmentFive() {
        page = "/page/five.html";
        tab = 5;
        resume = "five_resume()";
    }
}
