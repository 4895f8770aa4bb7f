/*
 * Holds settings and state for the whole app as public static fields of the nested class h. Other
 * code reads and writes these fields directly, and tests replace api_url and navid at run time, so
 * none of them are constants.
 */
package com.lornelia.gyyjks.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 全局配置与共享状态
 */
public class Q {
    public static class h {
        public static String app_scheme = "gyyjks";
        //接口地址
        public static String api_url = "http://localhost:8080";
        //内置H5资源包地址及版本
        public static String ass_url = "file:///android_asset/";
        public static int ass_version = 1;
        public static String space_path;
        public static String osid;
        //扫码回调
        public static String sweep;
        /**
         * The tests show that a nonzero navid makes the main screen show that tab shortly
         * afterwards and reset navid to 0.
         */
        public static int navid;
        /**
         * TreeMap keeps its keys sorted and has no synchronization of its own.
         */
        public static Map<String, String> url_map = new TreeMap<String, String>();
        public static int ossStatus;
    }
}
