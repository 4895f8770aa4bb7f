/*
 * Uploads one local file as a single blocking multipart HTTP POST with OkHttp, as a task type run
 * by UploadQueueManager. The id given to the base class joins the file name with the current
 * milliseconds. executeUpload reports the outcome as a boolean, and the two callbacks only log it.
 */
package com.lornelia.gyyjks.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploadTask extends UploadQueueManager.UploadTask {
    private Context context;
    private File file;
    private String serverUrl;

    public FileUploadTask(Context context, File file, String serverUrl) {
        // For a.png the id is file_upload_a.png_<millis>.
        super("file_upload_" + file.getName() + "_" + System.currentTimeMillis());
        this.context = context.getApplicationContext();
        this.file = file;
        this.serverUrl = serverUrl;
    }

    @Override
    public boolean executeUpload() {
        try {
            Log.d("FileUpload", "Uploading file: " + file.getName() + " to " + serverUrl);
            // Blocks the calling thread while the file is POSTed as a multipart part under its
            // name; true when the server answers 2xx.
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            Request request = new Request.Builder().url(serverUrl).post(body).build();
            // try-with-resources closes the response; a new OkHttpClient is built for every call.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            Log.e("FileUpload", "Upload error", e);
            // Any exception, such as a missing file or network error, becomes false.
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
