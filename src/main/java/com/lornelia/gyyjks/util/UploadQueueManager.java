/*
 * Runs uploads in the background and reports each result back on the main thread. Callers enqueue
 * tasks into a FIFO queue, and a single dispatcher thread takes them one at a time, records each
 * in the executing map by id and hands it to a worker pool. Each worker calls executeUpload. A
 * failure or exception re-enqueues the task after a delay until the retry limit is reached, and
 * then the failure callback fires. After shutdown, new tasks, delayed retries and still-queued
 * tasks are reported as failed.
 */
package com.lornelia.gyyjks.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadQueueManager {
    private static final String TAG = "UploadQueueManager";
    /**
     * retryCount starts at 0 and is only raised while below this limit, so a task that always
     * fails runs four times: the first attempt plus three retries.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final long RETRY_DELAY_MS = 5000;

    /**
     * Lazily created in getInstance and kept for the life of the process; later calls ignore their
     * context argument.
     */
    private static UploadQueueManager instance;
    private Context context;
    private Handler mainHandler;
    private BlockingQueue<UploadTask> taskQueue; // 使用阻塞队列确保先进先出和线程安全
    private ThreadPoolExecutor threadPoolExecutor; // 线程池
    private ConcurrentHashMap<String, UploadTask> executingTasks; // 正在执行的任务
    private ExecutorService queueProcessor; // 队列处理器

    /**
     * Subclasses supply the upload and its callbacks. The same object is reused across retries, so
     * its retry count persists between attempts.
     */
    public abstract static class UploadTask {
        private String taskId;
        private int retryCount;

        public UploadTask(String taskId) {
            this.taskId = taskId;
            this.retryCount = 0;
        }

        public String getTaskId() {
            return taskId;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public void incrementRetryCount() {
            retryCount++;
        }

        /**
         * 执行上传操作
         * @return 是否上传成功
         */
        public abstract boolean executeUpload();
        /**
         * Both callbacks are posted through the main-thread Handler, so they run on the main
         * thread and never on a worker.
         */
        public abstract void onUploadSuccess();
        public abstract void onUploadFailed(String errorMessage);
    }

    private UploadQueueManager(Context context) {
        // Keeps the application context rather than the caller's context, so the singleton holds
        // no reference to a shorter-lived component.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.taskQueue = new LinkedBlockingQueue<>();
        this.executingTasks = new ConcurrentHashMap<>();
//        公式：线程池大小 = CPU核心数 - 1
//        但确保最小为 1
        // 使用动态参数初始化线程池
        int corePoolSize = Math.max(1, Runtime.getRuntime().availableProcessors() - 1); // 核心线程数，根据CPU核心数
        // Core size is the CPU count minus one, with a floor of 1. For example, 8 cores gives 7
        // core threads and a maximum of 14, and 1 core gives 1 and 2.
        int maximumPoolSize = corePoolSize * 2; // 最大线程数
        long keepAliveTime = 60L; // 空闲线程存活时间
        TimeUnit unit = TimeUnit.SECONDS;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        ThreadFactory threadFactory = new UploadThreadFactory();
        // When a task is rejected, this policy runs it on the submitting thread, which here is the
        // dispatcher.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.CallerRunsPolicy();

        this.threadPoolExecutor = new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                threadFactory,
                handler
        );

        // 启动队列处理器
        startQueueProcessor();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized UploadQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new UploadQueueManager(context);
        }
        return instance;
    }

    private void startQueueProcessor() {
        // 后台线程持续处理队列中的任务
        queueProcessor = Executors.newSingleThreadExecutor();
        queueProcessor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs until interrupted. shutdown triggers this through
                // queueProcessor.shutdownNow, which makes take throw InterruptedException.
                while (true) {
                    try {
                        // 从队列头部取出任务，如果队列为空会阻塞等待
                        UploadTask task = taskQueue.take();

                        // 将任务标记为正在执行
                        executingTasks.put(task.getTaskId(), task);

                        // 提交任务到线程池执行
                        threadPoolExecutor.execute(new UploadRunnable(task));

                    } catch (InterruptedException e) {
                        Log.e(TAG, "Queue processor interrupted", e);
                        break;
                    } catch (Exception e) {
                        // Any other exception is logged and the loop continues, so one bad task
                        // does not stop dispatching.
                        Log.e(TAG, "Error in queue processor", e);
                    }
                }
            }
        });
    }

    // 添加任务到队列尾部（保证先进先出）
    public void addUploadTask(UploadTask task) {
        // A null task is ignored silently, with no callback.
        if (task == null) return;
        // Also reached by delayed retries, so a retry that lands after shutdown is reported as
        // failed instead of queued.
        if (threadPoolExecutor.isShutdown()) {
            notifyUploadFailed(task, "Upload queue is shut down");
            return;
        }
        try {
            // The queue has no capacity bound, so put only waits if the thread is interrupted. In
            // that case the task is dropped after logging, with no callback.
            taskQueue.put(task);
            Log.d(TAG, "Task added to queue: " + task.getTaskId());
        } catch (InterruptedException e) {
            Log.e(TAG, "Failed to add task to queue", e);
        }
    }

    // 重新添加任务到队列（用于重试）
    private void reAddUploadTask(final UploadTask task, long delay) {
        // 延迟后重新添加任务
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after the delay and re-enters the normal enqueue path,
                // so the retried task goes to the tail behind any newer tasks.
                addUploadTask(task);
            }
        }, delay);
    }

    /**
     * The map is keyed by task id, so two tasks sharing an id share one entry, and removing either
     * one removes it.
     */
    private void removeExecutingTask(String taskId) {
        executingTasks.remove(taskId);
    }

    public int getQueueSize() {
        return taskQueue.size();
    }

    public int getExecutingTaskCount() {
        return executingTasks.size();
    }

    /**
     * Order matters. Stopping the pool first makes addUploadTask reject new work. Interrupting the
     * dispatcher stops it taking more tasks. Draining the queue then fails whatever it never
     * reached, and the wait lets uploads already running finish for up to 60 seconds before they
     * are interrupted.
     */
    public void shutdown() {
        // 优雅关闭线程池，并停止队列处理器
        threadPoolExecutor.shutdown();
        queueProcessor.shutdownNow();
        for (UploadTask task; (task = taskQueue.poll()) != null; ) {
            notifyUploadFailed(task, "Upload queue is shut down");
        }
        try {
            if (!threadPoolExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
                threadPoolExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            threadPoolExecutor.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 自定义线程工厂
     */
    private static class UploadThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order across the pool's lifetime.
            Thread thread = new Thread(r, "UploadThread #" + threadCount.getAndIncrement());
            // NORM_PRIORITY is 5, so upload threads run at 4.
            thread.setPriority(Thread.NORM_PRIORITY - 1); // 稍微降低优先级
            return thread;
        }
    }

    private class UploadRunnable implements Runnable {
        private UploadTask task;

        public UploadRunnable(UploadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                // 在工作线程中执行上传操作
                Log.d(TAG, "Executing upload task: " + task.getTaskId());

                boolean success = task.executeUpload();

                if (success) {
                    Log.d(TAG, "Upload successful: " + task.getTaskId());
                    removeExecutingTask(task.getTaskId());
                    notifyUploadSuccess(task);
                } else {
                    // 上传失败，检查是否需要重试
                    if (task.getRetryCount() < MAX_RETRY_COUNT) {
                        task.incrementRetryCount();
                        Log.w(TAG, "Upload failed, retrying (" + task.getRetryCount() +
                                "/" + MAX_RETRY_COUNT + "): " + task.getTaskId());

                        // 移除执行状态，延迟后重新添加任务到队列尾部
                        removeExecutingTask(task.getTaskId());
                        // The executing entry is removed before the delay, so during the 5-second
                        // wait the task is counted neither as executing nor as queued.
                        reAddUploadTask(task, RETRY_DELAY_MS);
                    } else {
                        Log.e(TAG, "Upload failed after " + MAX_RETRY_COUNT +
                                " attempts: " + task.getTaskId());
                        removeExecutingTask(task.getTaskId());
                        notifyUploadFailed(task, "Exceeded maximum retry count");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error executing upload task: " + task.getTaskId(), e);

                // A thrown exception follows the same retry accounting as a false return, so both
                // kinds of failure draw on one shared retry count.
                if (task.getRetryCount() < MAX_RETRY_COUNT) {
                    task.incrementRetryCount();
                    Log.w(TAG, "Upload error, retrying (" + task.getRetryCount() +
                            "/" + MAX_RETRY_COUNT + "): " + task.getTaskId());

                    removeExecutingTask(task.getTaskId());
                    reAddUploadTask(task, RETRY_DELAY_MS);
                } else {
                    Log.e(TAG, "Upload error after " + MAX_RETRY_COUNT +
                            " attempts: " + task.getTaskId());
                    removeExecutingTask(task.getTaskId());
                    // The reported message includes the message of the last exception only.
                    notifyUploadFailed(task, "Error: " + e.getMessage());
                }
            }
        }
    }

    // 通知上传成功（在主线程调用）
    private void notifyUploadSuccess(final UploadTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onUploadSuccess();
            }
        });
    }

    // 通知上传失败（在主线程调用）
    private void notifyUploadFailed(final UploadTask task, final String error) {
        // Posted rather than called directly, so callers on any thread, including shutdown on the
        // main thread, receive the callback on a later main-loop turn.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onUploadFailed(error);
            }
        });
    }
}
