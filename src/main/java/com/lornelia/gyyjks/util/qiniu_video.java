/*
 * Compresses a chosen video with the Qiniu short-video transcoder, reports progress to a WebView
 * page and by broadcast, then hands the output to the OSS uploader. compressVideoResouce stores
 * the activity and publishes the WebView through the shared static Q.h.vu_mWebView. It then reads
 * the source width and height and starts transcoding at that size to TEMP_PATH. Transcoder
 * callbacks post message codes to the handler, which reads the shared percentage and startTime
 * fields. Every call writes the same TEMP_PATH file.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;

public class qiniu_video {
    /**
     * The single output file, overwritten by each transcode and read back by the upload in message
     * 103.
     */
    public static final String TEMP_PATH = Q.h.space_path + "/" + Q.h.app_scheme + "/down/" + "gytc_transcoded.mp4";
    /**
     * Bitrates in bits per second, indexed 0 to 8; index 6 is 2500 * 1000 = 2,500,000.
     */
    public static final int[] ENCODING_BITRATE_LEVEL_ARRAY = new int[]{
            500 * 1000, 800 * 1000, 1000 * 1000, 1200 * 1000, 1600 * 1000, 2000 * 1000, 2500 * 1000, 4000 * 1000, 8000 * 1000
    };
    private Activity that;
    /**
     * Written by onProgressUpdate on the transcoder's callback thread and read later when message
     * 100 is handled.
     */
    private float percentage;
    /**
     * Set just before the dimensions are parsed, so the time logged in message 103 counts from
     * there.
     */
    private long startTime;

    // 100: progress, 101: canceled, 103: transcoding finished
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // percentage is read when the message is handled, not when it was sent, so several
                // queued 100 messages can all report the latest value.
                case 100:
                    Log.e("percentage",percentage+"");
                    Intent intent_updates = new Intent("com.lornelia.tcpx.page");
                    intent_updates.putExtra("data", percentage);
                    that.sendBroadcast(intent_updates);
                    that.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Halving maps transcoder progress 0 to 1 onto 0 to 0.5 for the page;
                            // 0.6 is sent as 0.3, and message 103 then sends exactly 0.5.
                            Q.h.vu_mWebView.loadUrl("javascript:videoup('" + percentage / 2 + "')");
                        }
                    });

                    break;
                case 101:

                    Log.e("percentage",percentage+"压缩取消了");
                    Q.h.vu_mWebView = null;
                    break;
                case 103:
                    // Integer division truncates, so 2,900 ms is logged as 2 seconds.
                    int spendTimeSecond = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    Log.e("percentage",percentage+"压缩完成 用时"+spendTimeSecond+"秒");

                    that.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Q.h.vu_mWebView.loadUrl("javascript:videoup('0.5')");
                        }
                    });

                    alioss alioss = new alioss();
                    // Uploads under "video/" plus Q.h.ossSts_name, which is cleared right after,
                    // so it must be set again before the next compression finishes.
                    alioss.up(that, qiniu_video.TEMP_PATH, Q.h.ossBucketName, "video/" + Q.h.ossSts_name);
                    Q.h.ossSts_name = null;
                    break;
            }
            return false;
        }
    });

    /**
     * Returns after a toast on a null or empty path, before any shared state is touched.
     */
    public void compressVideoResouce(Activity context, WebView webView, String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            Toast.makeText(context, "请先选择文件！", Toast.LENGTH_SHORT).show();
            return;
        }
        that = context;
        Q.h.vu_mWebView = webView;
        that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Q.h.vu_mWebView.loadUrl("javascript:videoup('0.01')");
            }
        });
        // getFileSize creates an empty file when the path does not exist and reports 0.
        Log.i("ts", "压缩前视频大小:" + getFormatSize(getFileSize(new File(filepath))));
        String destinationPath = TEMP_PATH;
        Log.i("ts",destinationPath);
        PLShortVideoTranscoder shortVideoTranscoder = new PLShortVideoTranscoder(context, filepath, destinationPath);

        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        int w, h;
        try {
            retr.setDataSource(filepath);
            String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            startTime = System.currentTimeMillis();
            // Missing metadata makes parseInt throw NumberFormatException, a RuntimeException, so
            // the catch shows a toast and no transcode starts.
            w = Integer.parseInt(width);
            h = Integer.parseInt(height);
        } catch (RuntimeException e) {
            //不可读的文件或没有视频轨道
            Toast.makeText(context, "该文件不是视频！", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try {
                retr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Keeps the source dimensions and uses level 6, 2,500,000 bits per second.
        shortVideoTranscoder.transcode(
                w,
                h,
                getEncodingBitrateLevel(6),
                false,
                new PLVideoSaveListener() {
                    @Override
                    public void onSaveVideoSuccess(String destFile) {
                        handler.sendEmptyMessage(103);
                    }

                    @Override
                    public void onSaveVideoFailed(final int errorCode) {
                        // The failure is shown through runOnUiThread because toasts need the UI
                        // thread; code 14 shows nothing.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                switch (errorCode) {
                                    case 13:
                                        Toast.makeText(context, "该文件不是视频！", Toast.LENGTH_SHORT).show();
                                        break;
                                    case 14:
                                        break;
                                    case 15:
                                        Toast.makeText(context, "手机内存不足！", Toast.LENGTH_SHORT).show();
                                        break;
                                    default:
                                        Toast.makeText(context, "上传未知错误: " + errorCode + "请关闭app，重新上传！", Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                    }

                    @Override
                    public void onSaveVideoCanceled() {
                        handler.sendEmptyMessage(101);
                    }

                    @Override
                    public void onProgressUpdate(float v) {
                        percentage = v;
                        handler.sendEmptyMessage(100);
                    }
                });
    }

    /**
     * No bounds check: a level outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    private int getEncodingBitrateLevel(int level) {
        return ENCODING_BITRATE_LEVEL_ARRAY[level];
    }

    /**
     * 取得文件大小
     */
    private static long getFileSize(File f) {
        long size = 0;
        try {
            if (!f.exists()) {
                f.createNewFile();
                Log.e("获取文件大小", "文件不存在!");
            } else {
                try (FileInputStream fis = new FileInputStream(f)) {
                    // available() returns the bytes readable without blocking, used here as the
                    // file size; any exception makes the method return 0.
                    size = fis.available();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return size;
    }

    /**
     * 转换文件大小
     */
    public String getFormatSize(double fileSize) {
        // Below 1024 bytes the raw double is returned, for example "500.0B". The kilobyte range
        // also prints megabytes: 512,000 bytes becomes 500 KB, then 0.488 MB, shown as "0.49MB".
        // Likewise 1,572,864 bytes gives "1.50MB".
        double units = 1024.0;
        double kiloByte = fileSize / units;
        if (kiloByte < 1) {
            //Return (d byte)
            return fileSize + "B";
        }

        double megaByte = kiloByte / units;
        double gigaByte = megaByte / units;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }
        double teraBytes = gigaByte / units;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        // Unlike the MB and GB branches, this branch passes the double straight to BigDecimal
        // instead of going through Double.toString; setScale still rounds half up to two places.
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }
}
