/*
 * Queues file uploads to object storage through the Alibaba Cloud OSS Android SDK, keeping one
 * mutable task record per upload in a concurrent map keyed by a generated id. A caller runs
 * initOss with temporary STS credentials first, then uploadFile or uploadFileWithManager, which
 * registers a task, builds its PutObjectRequest with a progress callback and asks
 * checkAndStartNextTask to launch work while fewer than maxConcurrentUploads uploads are counted
 * as running. SDK callbacks are posted to the main looper, where they update the task, notify the
 * per-task and global listeners, write fields of Q.h and, when Q.h.uploadState is 1, call
 * JavaScript in a WebView. Each finished or failed upload then tries to start another one, and
 * pause, resume and cancel act on tasks by id.
 */
package com.lornelia.gyyjks.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lornelia.gyyjks.MainActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AliYunOssUploadOrDownFileConfig2 {
    private static final String TAG = "AliYunOssUploadOrDownFileConfig2";
    /**
     * Read once when the class is initialised, and used only by initOss as the client endpoint.
     */
    private static final String ENDPOINT = Q.h.ENDPOINT;

    private ClientConfiguration conf = null;
    /**
     * Stays null until initOss runs; until then startTask marks every task it picks as FAILED
     * instead of uploading.
     */
    private OSS oss = null;
    /**
     * Only the application context is kept, so the singleton does not hold on to the activity
     * passed in.
     */
    private Context mContext;

    // 任务管理
    private final Map<String, UploadTaskInfo> taskMap = new ConcurrentHashMap<>();
    /**
     * Counts uploads started by startTask and not yet counted down by success, failure, pause or
     * cancel; clearAllTasks forces it back to zero.
     */
    private final AtomicInteger concurrentCount = new AtomicInteger(0);
    /**
     * Also copied into the SDK's ClientConfiguration when initOss runs, so a later
     * setMaxConcurrentUploads changes only this queue's gate, not the client already built.
     */
    private int maxConcurrentUploads = 5; // 默认5个并发
    /**
     * Every SDK callback is posted here, so task fields, listeners and Q.h are updated on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // 单例
    private static volatile AliYunOssUploadOrDownFileConfig2 aliyunOssUploadFileUtil;
    /**
     * Overwritten by each uploadFileWithManager call and shared by all tasks, so callbacks of an
     * earlier task use the most recently passed activity for runOnUiThread and logging.
     */
    private Activity that;
    private OnUploadFile onUploadFile;

    public interface OnUploadFile {
        void onUploadFileSuccess(String message);

        void onUploadFileFailed(String message);
    }


    public AliYunOssUploadOrDownFileConfig2(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates one instance; only the first caller's
     * activity supplies the context, and later arguments are ignored.
     */
    public static AliYunOssUploadOrDownFileConfig2 getInstance(MainActivity mainActivity) {
        if (aliyunOssUploadFileUtil == null) {
            synchronized (AliYunOssUploadOrDownFileConfig2.class) {
                if (aliyunOssUploadFileUtil == null) {
                    aliyunOssUploadFileUtil = new AliYunOssUploadOrDownFileConfig2(mainActivity);
                }
            }
        }
        return aliyunOssUploadFileUtil;
    }

    /**
     * 设置最大并发数
     */
    public void setMaxConcurrentUploads(int max) {
        // Values below 1 are raised to 1, for example 0 or -3 both become 1; the new limit is
        // checked at the next checkAndStartNextTask and does not stop uploads already running.
        this.maxConcurrentUploads = Math.max(1, max);
        Log.d(TAG, "设置最大并发上传数: " + maxConcurrentUploads);
    }

    /**
     * 设置上传监听器
     */
    public void setGlobalUploadListener(OnUploadListener listener) {
        this.globalUploadListener = listener;
    }

    /**
     * Receives every event after the task's own listener; may be null, in which case only per-task
     * listeners hear anything.
     */
    private OnUploadListener globalUploadListener;


    /**
     * 初始化OSS
     */
    public void initOss(String AccessKeyId, String AccessKeySecret, String SecurityToken) {
        // A second call returns here, so credentials passed later are ignored while the existing
        // client lives.
        if (oss != null) {
            Log.w(TAG, "OSS已经初始化，无需重复初始化");
            return;
        }

        conf = new ClientConfiguration();
        conf.setConnectionTimeout(300000); // 5分钟
        conf.setSocketTimeout(300000); // 5分钟
        conf.setMaxConcurrentRequest(maxConcurrentUploads); // 最大并发数
        conf.setMaxErrorRetry(5); // 重试次数

        OSSLog.enableLog();

        // The SDK signs requests with this key id, secret and security token; nothing in this
        // class refreshes them when they expire.
        OSSStsTokenCredentialProvider credential = new OSSStsTokenCredentialProvider(
                AccessKeyId, AccessKeySecret, SecurityToken);

        oss = new OSSClient(mContext, ENDPOINT, credential, conf);
        Log.d(TAG, "OSS初始化完成");
    }

    /**
     * 添加上传任务到队列
     */
    public String addUploadTask(String bucketName, String objectKey, String filePath) {
        // The id joins bucket, key, current milliseconds and a random 0 to 9999, for example
        // photos_a.jpg_<millis>_4821, so adding the same bucket and key twice normally yields two
        // separate tasks.
        String taskId = generateTaskId(bucketName, objectKey);

        if (taskMap.containsKey(taskId)) {
            Log.w(TAG, "任务已存在: " + taskId);
            return taskId;
        }

        UploadTaskInfo taskInfo = new UploadTaskInfo(taskId, bucketName, objectKey, filePath);
        // A new task is WAITING with no request, so the check below cannot start it yet; it may
        // start some other eligible task instead.
        taskMap.put(taskId, taskInfo);

        // 自动开始上传
        checkAndStartNextTask();

        return taskId;
    }

    /**
     * 使用上传管理器上传文件
     */
    public void uploadFileWithManager(Activity activity, String bucketName, String objectKey,
                                      String filePath, OnUploadListener listener) {
        this.that = activity;
        // 添加到管理器
        final String taskId = addUploadTask(bucketName, objectKey, filePath);
        // Guards against the task having already left the map, for example through cancelUpload or
        // clearAllTasks.
        final UploadTaskInfo taskInfo = taskMap.get(taskId);

        if (taskInfo == null) {
            if (listener != null) {
                listener.onUploadFailed(taskId, null, "创建任务失败");
            }
            return;
        }

        // 更新状态为准备中
        taskInfo.status = UploadStatus.PREPARING;
        taskInfo.listener = listener;
        notifyStatusChanged(taskId, taskInfo, listener);

        // 创建上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, filePath);
        // Once the request is attached the task becomes eligible to start.
        taskInfo.request = put;

        // 设置元数据
        ObjectMetadata metadata = new ObjectMetadata();
        // The content type is fixed for every file regardless of its real type.
        metadata.setContentType("application/octet-stream");
        put.setMetadata(metadata);

        // 设置CRC校验
        put.setCRC64(OSSRequest.CRC64Config.YES);

        // 设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // The SDK calls this off the main thread, so the work is posted to mainHandler.
                mainHandler.post(() -> {
                    taskInfo.updateProgress(currentSize, totalSize);
                    taskInfo.status = UploadStatus.UPLOADING;

                    if (totalSize > 0) {
                        // Worked example: 333 of 1000 bytes gives 0.333, rounded half-up to two
                        // places is 0.33, times 1000 is 330, so the stored value moves in steps of
                        // 10 per thousand.
                        float progress = (float) currentSize / totalSize;
                        BigDecimal bigDecimal = new BigDecimal(progress);
                        double newProgress = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP)
                                .doubleValue();
                        int ossStatusct = (int) (newProgress * 1000.0);
                        // One shared value for all tasks, so with several uploads running the last
                        // task to report wins.
                        Q.h.ossStatusct = ossStatusct;
                    }

                    // 通知进度更新
                    notifyProgress(taskId, taskInfo, listener);

                    // Progress 0.42 prints as 42.0%, and the speed comes from getSpeed in KB per
                    // second.
                    String progressText = String.format(" %s,%.1f%%,%.1f KB/s",
                            taskId,
                            taskInfo.progress * 100,
                            taskInfo.getSpeed());

                    Log.d(TAG, progressText);
                });
            }
        });

        // 检查是否可以开始上传
        checkAndStartNextTask();
    }

    /**
     * 检查并开始下一个任务
     */
    private synchronized void checkAndStartNextTask() {
        // Gate on the counter, not on task statuses.
        if (concurrentCount.get() >= maxConcurrentUploads) {
            Log.d(TAG, "并发数已达上限 (" + concurrentCount.get() + "/" + maxConcurrentUploads + ")，等待中...");
            return;
        }

        // 查找等待中的任务
        for (UploadTaskInfo task : taskMap.values()) {
            // PREPARING counts as waiting here; a task whose request is not set yet is skipped.
            // ConcurrentHashMap iteration order is not insertion order, so waiting tasks do not
            // start first-in first-out.
            if ((task.status == UploadStatus.WAITING || task.status == UploadStatus.PREPARING) && task.request != null) {
                // Only one task is launched per call, so each enqueue or completion fills at most
                // one free slot.
                startTask(task);
                break;
            }
        }
    }

    /**
     * 开始指定任务
     */
    private void startTask(final UploadTaskInfo taskInfo) {
        // A task failed here is not counted as running and, no longer WAITING or PREPARING, is
        // never picked again.
        if (oss == null) {
            Log.e(TAG, "OSS未初始化");
            taskInfo.status = UploadStatus.FAILED;
            taskInfo.errorMessage = "OSS未初始化";
            notifyStatusChanged(taskInfo.taskId, taskInfo, taskInfo.listener);
            return;
        }

        if (taskInfo.request == null) {
            Log.e(TAG, "上传请求为空");
            taskInfo.status = UploadStatus.FAILED;
            taskInfo.errorMessage = "上传请求为空";
            notifyStatusChanged(taskInfo.taskId, taskInfo, taskInfo.listener);
            return;
        }

        // 增加并发计数
        concurrentCount.incrementAndGet();
        taskInfo.status = UploadStatus.UPLOADING;
        // Overwrites the creation time, so durations and speed are measured from launch, or from
        // the latest resume.
        taskInfo.startTime = System.currentTimeMillis();

        notifyStart(taskInfo.taskId, taskInfo, taskInfo.listener);
        // When Q.h.uploadState is 1, the page in Q.h.uploadmWebView gets the JavaScript function
        // named by Q.h.uploadback called with '2' as the upload starts.
        if (Q.h.uploadState == 1) {
            // WebView calls must run on the UI thread, and startTask can be reached from whatever
            // thread called addUploadTask or cancelUpload.
            that.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Q.h.uploadmWebView.loadUrl("javascript:" + Q.h.uploadback + "('2')");
                }
            });
        }

        Log.d(TAG, "开始上传任务: " + taskInfo.taskId + " (并发: " + concurrentCount.get() + "/" + maxConcurrentUploads + ")");

        // 开始异步上传
        taskInfo.ossTask = oss.asyncPutObject(taskInfo.request,
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        // Moves completion handling onto the main thread, matching the progress
                        // callback.
                        mainHandler.post(() -> {
                            // 减少并发计数
                            concurrentCount.decrementAndGet();

                            taskInfo.status = UploadStatus.SUCCESS;
                            taskInfo.endTime = System.currentTimeMillis();
                            taskInfo.progress = 1.0f;
                            // Uses the total from the last progress report, so it stays 0 if no
                            // progress callback ever arrived.
                            taskInfo.uploadedSize = taskInfo.totalSize;

                            Log.d(TAG, "上传成功: " + taskInfo.taskId +
                                    " 耗时: " + taskInfo.getDuration() + "ms");
                            // Reset on both success and failure.
                            Q.h.ossStatus = 0;
                            // Passes a tag with the object key to fun.setLog.
                            new fun().setLog(that, "ossUp@|ok" + taskInfo.objectKey, 0);

                            notifySuccess(taskInfo.taskId, taskInfo, taskInfo.listener);
                            // This code already runs on the main thread through mainHandler, so
                            // runOnUiThread runs the Runnable at once, before the three fields
                            // below are cleared; posting it for later would read the cleared
                            // values.
                            if (Q.h.uploadState == 1) {
                                that.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Q.h.uploadmWebView.loadUrl("javascript:" + Q.h.uploadback + "('ok')");
                                    }
                                });
                                // Clearing these means later tasks no longer call the page unless
                                // the state is set again.
                                Q.h.uploadState = 0;
                                Q.h.uploadback = "";
                                Q.h.uploadmWebView = null;
                            }

                            // 检查下一个任务
                            checkAndStartNextTask();
                        });
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException,
                                          ServiceException serviceException) {
                        mainHandler.post(() -> {
                            // A paused or cancelled task is reported here too; pauseUpload and
                            // cancelUpload have already counted it down.
                            if (clientException != null && clientException.isCanceledException()) {
                                return;
                            }
                            // 减少并发计数
                            concurrentCount.decrementAndGet();

                            taskInfo.status = UploadStatus.FAILED;
                            taskInfo.endTime = System.currentTimeMillis();

                            // When both exceptions are present the service message replaces the
                            // client one; only service errors are passed to fun.setLog, with code
                            // and raw message.
                            String errorMsg = "上传失败";
                            if (clientException != null) {
                                errorMsg = "客户端异常: " + clientException.getMessage();
                                clientException.printStackTrace();
                            }
                            if (serviceException != null) {
                                errorMsg = "服务异常: " + serviceException.getErrorCode() +
                                        " - " + serviceException.getRawMessage();
                                new fun().setLog(that, "ossUp@|err" + taskInfo.objectKey + "@|" + serviceException.getErrorCode() + "@|" + serviceException.getRawMessage(), 0);
                            }

                            taskInfo.errorMessage = errorMsg;

                            Q.h.ossStatus = 0;
                            Log.e(TAG, "上传失败: " + taskInfo.taskId + " - " + errorMsg);

                            notifyFailed(taskInfo.taskId, taskInfo, errorMsg, taskInfo.listener);


                            // 检查下一个任务
                            checkAndStartNextTask();
                        });
                    }
                });
    }

    /**
     * 暂停上传
     */
    public boolean pauseUpload(String taskId) {
        // Only an UPLOADING task with a live SDK task can be paused; WAITING, PREPARING or
        // finished tasks return false.
        UploadTaskInfo taskInfo = taskMap.get(taskId);
        if (taskInfo == null) {
            Log.w(TAG, "任务不存在: " + taskId);
            return false;
        }

        if (taskInfo.status == UploadStatus.UPLOADING && taskInfo.ossTask != null) {
            // Cancelling makes the SDK report a cancel exception to onFailure, which returns
            // early, so the count is decremented once here.
            taskInfo.ossTask.cancel();
            taskInfo.status = UploadStatus.PAUSED;

            // 减少并发计数
            concurrentCount.decrementAndGet();

            Log.d(TAG, "任务已暂停: " + taskId);
            notifyStatusChanged(taskId, taskInfo, taskInfo.listener);
            return true;
        }

        return false;
    }

    /**
     * 恢复上传
     */
    public boolean resumeUpload(String taskId) {
        UploadTaskInfo taskInfo = taskMap.get(taskId);
        // Only PAUSED tasks can resume; the same PutObjectRequest is sent again when the task is
        // next launched.
        if (taskInfo == null || taskInfo.status != UploadStatus.PAUSED) {
            Log.w(TAG, "任务无法恢复: " + taskId);
            return false;
        }

        // Back in WAITING with its request still set, the task is eligible again, but
        // checkAndStartNextTask may pick a different eligible task first.
        taskInfo.status = UploadStatus.WAITING;
        notifyStatusChanged(taskId, taskInfo, taskInfo.listener);

        checkAndStartNextTask();
        return true;
    }

    /**
     * 取消上传
     */
    public boolean cancelUpload(String taskId) {
        UploadTaskInfo taskInfo = taskMap.get(taskId);
        if (taskInfo == null) {
            Log.w(TAG, "任务不存在: " + taskId);
            return false;
        }

        // A task that was never launched has no SDK task and holds no slot, so the counter is left
        // alone for it.
        if (taskInfo.ossTask != null && !taskInfo.ossTask.isCompleted()) {
            taskInfo.ossTask.cancel();
            // 减少并发计数
            concurrentCount.decrementAndGet();
        }

        taskInfo.status = UploadStatus.CANCELLED;
        taskInfo.endTime = System.currentTimeMillis();

        Log.d(TAG, "任务已取消: " + taskId);
        // Listeners are told before the task leaves the map, so getTaskInfo still finds it during
        // the callback.
        notifyCancelled(taskId, taskInfo, taskInfo.listener);

        // 从队列中移除
        taskMap.remove(taskId);

        // 检查下一个任务
        checkAndStartNextTask();

        return true;
    }

    /**
     * 获取任务信息
     */
    public UploadTaskInfo getTaskInfo(String taskId) {
        return taskMap.get(taskId);
    }

    /**
     * 获取所有任务
     */
    public Map<String, UploadTaskInfo> getAllTasks() {
        // Copies the map, not the task records, so callers see the live UploadTaskInfo objects.
        return new HashMap<>(taskMap);
    }

    /**
     * 获取正在上传的任务数量
     */
    public int getUploadingCount() {
        int count = 0;
        // Counts by status, independent of concurrentCount.
        for (UploadTaskInfo task : taskMap.values()) {
            if (task.status == UploadStatus.UPLOADING) {
                count++;
            }
        }
        return count;
    }

    /**
     * 获取等待中的任务数量
     */
    public int getWaitingCount() {
        int count = 0;
        for (UploadTaskInfo task : taskMap.values()) {
            // PREPARING counts as waiting, as in checkAndStartNextTask.
            if (task.status == UploadStatus.WAITING || task.status == UploadStatus.PREPARING) {
                count++;
            }
        }
        return count;
    }

    /**
     * 检查是否正在上传
     */
    public boolean isUploading(String taskId) {
        UploadTaskInfo task = taskMap.get(taskId);
        return task != null && task.status == UploadStatus.UPLOADING;
    }

    /**
     * 检查是否有正在上传的任务
     */
    public boolean hasUploadingTasks() {
        return getUploadingCount() > 0;
    }

    /**
     * 清空所有任务
     */
    public void clearAllTasks() {
        // 取消所有正在上传的任务
        for (String taskId : taskMap.keySet()) {
            // ConcurrentHashMap allows removal during this iteration without
            // ConcurrentModificationException.
            cancelUpload(taskId);
        }

        taskMap.clear();
        // Forced to zero after all tasks are gone.
        concurrentCount.set(0);
    }

    // 辅助方法
    private String generateTaskId(String bucketName, String objectKey) {
        return bucketName + "_" + objectKey + "_" + System.currentTimeMillis() + "_" +
                (int) (Math.random() * 10000);
    }

    /**
     * Each notify helper calls the task listener, then the global one, then sends
     * onUploadStatusChanged to both, so every specific event is followed by a status-change event.
     */
    private void notifyStart(String taskId, UploadTaskInfo taskInfo, OnUploadListener listener) {
        if (listener != null) listener.onUploadStart(taskId, taskInfo);
        if (globalUploadListener != null) {
            globalUploadListener.onUploadStart(taskId, taskInfo);
        }
        notifyStatusChanged(taskId, taskInfo, listener);
    }

    private void notifyProgress(String taskId, UploadTaskInfo taskInfo, OnUploadListener listener) {
        if (listener != null) listener.onUploadProgress(taskId, taskInfo);
        if (globalUploadListener != null) {
            globalUploadListener.onUploadProgress(taskId, taskInfo);
        }
        notifyStatusChanged(taskId, taskInfo, listener);
    }

    private void notifySuccess(String taskId, UploadTaskInfo taskInfo, OnUploadListener listener) {
        if (listener != null) listener.onUploadSuccess(taskId, taskInfo);
        if (globalUploadListener != null) {
            globalUploadListener.onUploadSuccess(taskId, taskInfo);
        }
        notifyStatusChanged(taskId, taskInfo, listener);
    }

    private void notifyFailed(String taskId, UploadTaskInfo taskInfo, String error, OnUploadListener listener) {
        if (listener != null) listener.onUploadFailed(taskId, taskInfo, error);
        if (globalUploadListener != null) {
            globalUploadListener.onUploadFailed(taskId, taskInfo, error);
        }
        notifyStatusChanged(taskId, taskInfo, listener);
    }

    private void notifyCancelled(String taskId, UploadTaskInfo taskInfo, OnUploadListener listener) {
        if (listener != null) listener.onUploadCancelled(taskId, taskInfo);
        if (globalUploadListener != null) {
            globalUploadListener.onUploadCancelled(taskId, taskInfo);
        }
        notifyStatusChanged(taskId, taskInfo, listener);
    }

    /**
     * Used alone for state changes with no dedicated callback, such as PREPARING, pause, resume
     * and start failures.
     */
    private void notifyStatusChanged(String taskId, UploadTaskInfo taskInfo, OnUploadListener listener) {
        if (listener != null) listener.onUploadStatusChanged(taskId, taskInfo);
        if (globalUploadListener != null) {
            globalUploadListener.onUploadStatusChanged(taskId, taskInfo);
        }
    }

    /**
     * Mutable record shared between callers and the main-thread callbacks; its public fields are
     * written without locking.
     */
    public static class UploadTaskInfo {
        public String taskId;
        public String bucketName;
        public String objectKey;
        public String filePath;
        public UploadStatus status;
        public long startTime;
        public long endTime;
        public long totalSize;
        public long uploadedSize;
        public float progress;
        public String errorMessage;
        public OSSAsyncTask ossTask;
        public PutObjectRequest request;
        public OnUploadListener listener;

        public UploadTaskInfo(String taskId, String bucketName, String objectKey, String filePath) {
            this.taskId = taskId;
            this.bucketName = bucketName;
            this.objectKey = objectKey;
            this.filePath = filePath;
            this.status = UploadStatus.WAITING;
            // Replaced by startTask when the upload actually starts.
            this.startTime = System.currentTimeMillis();
        }

        /**
         * A total of 0 leaves the previous progress in place.
         */
        public void updateProgress(long current, long total) {
            this.uploadedSize = current;
            this.totalSize = total;
            if (total > 0) {
                this.progress = (float) current / total;
            }
        }

        /**
         * Before completion endTime is 0, so the result is time elapsed since startTime; with
         * start 1000 and end 4000 it is 3000 ms.
         */
        public long getDuration() {
            if (endTime > startTime) {
                return endTime - startTime;
            }
            return System.currentTimeMillis() - startTime;
        }

        /**
         * Kilobytes over seconds: 512000 bytes in 2000 ms is 500 KB over 2 s, 250 KB/s; 0 when
         * nothing has been uploaded or no time has passed.
         */
        public float getSpeed() {
            long duration = getDuration();
            if (duration > 0 && uploadedSize > 0) {
                return (uploadedSize / 1024.0f) / (duration / 1000.0f);
            }
            return 0;
        }
    }

    /**
     * Each status carries a numeric code from 0 to 6 and a Chinese description for display.
     */
    public enum UploadStatus {
        WAITING(0, "等待中"),
        PREPARING(1, "准备中"),
        UPLOADING(2, "上传中"),
        PAUSED(3, "已暂停"),
        SUCCESS(4, "成功"),
        FAILED(5, "失败"),
        CANCELLED(6, "已取消");

        private int code;
        private String desc;

        UploadStatus(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * All callbacks from the SDK paths run on the main thread; onUploadFailed can receive a null
     * taskInfo when uploadFileWithManager cannot find its task.
     */
    public interface OnUploadListener {
        void onUploadStart(String taskId, UploadTaskInfo taskInfo);

        void onUploadProgress(String taskId, UploadTaskInfo taskInfo);

        void onUploadSuccess(String taskId, UploadTaskInfo taskInfo);

        void onUploadFailed(String taskId, UploadTaskInfo taskInfo, String errorMessage);

        void onUploadCancelled(String taskId, UploadTaskInfo taskInfo);

        void onUploadStatusChanged(String taskId, UploadTaskInfo taskInfo);
    }

    /**
     * Runs UploadDiagnostic.diagnoseUploadIssue first, then queues the upload with no per-task
     * listener, so only the global listener hears its events.
     */
    public void uploadFile(Activity that,
                           String bucketName,
                           String objectKey,
                           String uploadFilePath,
                           String callbackname,
                           int ifState
    ) {

        // 首先进行全面的诊断
        UploadDiagnostic.diagnoseUploadIssue(that, uploadFilePath, bucketName, objectKey);

        uploadFileWithManager(

                that,
                bucketName,
                objectKey,
                uploadFilePath,
                null
        );


    }

    public void setOnUploadFile(OnUploadFile onUploadFile) {
        this.onUploadFile = onUploadFile;
    }



    private void startLogMonitor() {
        OssLogs ossLogs = new OssLogs((Activity) mContext);
        ossLogs.startMonitoring();
    }
}
