package com.lornelia.gyyjks.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class FileUploadTask extends UploadQueueManager.UploadTask {
    private Context context;
    private File file;
    private String serverUrl;

    /**
     * file must be non-null, because getName is called to build the id. The application context is
     * kept instead of the one passed in.
     */
    public FileUploadTask(Context context, File file, String serverUrl) {
        super("file_upload_" + file.getName() + "_" + System.currentTimeMillis());
        this.context = context.getApplicationContext();
        this.file = file;
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean executeUpload() {
        try {
            Log.d("FileUpload", "Uploading file: " + file.getName() + " to " + serverUrl);
            // Blocks the calling thread for 2000 ms, then returns true with probability about 0.7.
            Thread.sleep(2000);
            return Math.random() > 0.3;
        } catch (Exception e) {
            Log.e("FileUpload", "Upload error", e);
            return false;
        }
    }

    @Override
    public void onUploadSuccess() {
        Log.d("FileUpload", "File uploaded successfully: " + file.getName());
    }

    @Override
    public void onUploadFailed(String errorMessage) {
        Log.e("FileUpload", "File upload failed: " + file.getName() + ", error: " + errorMessage);
    }
}
