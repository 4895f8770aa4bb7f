/*
 * Runs UploadQueueManager end to end against a MockWebServer. Each test queues a FileUploadTask
 * whose callbacks write into shared one-element arrays, then pumps Robolectric's main looper until
 * one of those callbacks fires. The tests check three cases. A file is POSTed with its name and
 * contents, and success is reported on the main thread. Four 500 responses, the first try plus
 * three retries, end in the retry-limit failure. A queue that has been shut down reports new tasks
 * as failed and sends no request. The manager is a singleton, so the shutdown test clears its
 * static instance afterwards.
 */
package com.lornelia.gyyjks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * One-element arrays let the anonymous callbacks, which can only capture effectively final
     * variables, hand results back to the test.
     */
    private final String[] outcome = new String[1];
    private final boolean[] onMainThread = new boolean[1];

    /** queues the file, then runs the main looper (retry delays included) until a callback came */
    private void upload(File file) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UploadQueueManager.getInstance(context).addUploadTask(
                new FileUploadTask(context, file, server.url("/upload").toString()) {
                    @Override
                    public void onUploadSuccess() {
                        outcome[0] = "success";
                        // Records whether success was delivered on the main looper, which the
                        // first test asserts.
                        onMainThread[0] = Looper.myLooper() == Looper.getMainLooper();
                    }

                    @Override
                    public void onUploadFailed(String errorMessage) {
                        outcome[0] = errorMessage;
                    }
                });
        // Each pass sleeps 20 ms so background work can progress, then advances the paused main
        // looper by one second so posted callbacks and delayed retries run. The loop stops once
        // outcome is set or after 500 passes, about ten seconds of real sleep.
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void queuedFileReachesTheServer() throws Exception {
        server.enqueue(new MockResponse());
        File file = tmp.newFile("photo.jpg");
        // The file is given content so the test can find that text in the recorded request body.
        fun.writeFileSdcardFile(file.getPath(), "picture bytes");
        upload(file);

        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("filename=\"photo.jpg\""));
        assertTrue(body.contains("picture bytes"));
        assertEquals("success", outcome[0]);
        assertTrue(onMainThread[0]);
    }

    @Test
    public void failingServerIsRetriedThreeTimesThenReported() throws Exception {
        // Four failures cover the first attempt plus three retries; the request count of 4 shows
        // that no fifth attempt was made.
        for (int i = 0; i < 4; i++) server.enqueue(new MockResponse().setResponseCode(500));
        upload(tmp.newFile("clip.mp4"));

        assertEquals("Exceeded maximum retry count", outcome[0]);
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void fileAddedAfterShutdownIsReportedFailed() throws Exception {
        UploadQueueManager manager = UploadQueueManager.getInstance(RuntimeEnvironment.getApplication());
        manager.shutdown();
        try {
            upload(tmp.newFile("late.jpg"));
            assertEquals("Upload queue is shut down", outcome[0]);
            assertEquals(0, manager.getExecutingTaskCount());
            assertEquals(0, server.getRequestCount());
        } finally {
            // Nulling the static field keeps getInstance from handing this shut-down manager to
            // later tests.
            ReflectionHelpers.setStaticField(UploadQueueManager.class, "instance", null);
        }
    }
}
