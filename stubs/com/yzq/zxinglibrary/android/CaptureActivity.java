/*
 * Stand-in for the QR scanner library's CaptureActivity, which no registry here serves and which
 * drives the camera. It shows nothing and returns no result by itself.
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
