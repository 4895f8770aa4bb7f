/*
 * Tests the H5 package update. MainActivity asks the version API on its second resume and, given
 * code 0000, downloads the zip named in down. It then unzips it under files/gyyjks/html and
 * switches the page root to it, and a restart keeps that choice. Any other answer leaves version 1
 * and the built-in assets, and Unzip's success and failure reports are checked directly.
 */
package com.lornelia.gyyjks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.lornelia.gyyjks.util.Q;
import com.lornelia.gyyjks.util.Unzip;
import com.lornelia.gyyjks.util.fun;
import com.lornelia.gyyjks.util.myCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final String apiUrl = Q.h.api_url;

    @Before
    public void pointAtServer() {
        Q.h.api_url = server.url("/api").toString();
    }

    @After
    public void restoreApiUrl() {
        Q.h.api_url = apiUrl;
    }

    /**
     * Builds an in-memory zip with one file entry whose text is UTF-8; closing the stream finishes
     * the archive before the bytes are taken.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    /** starts MainActivity and resumes it a second time, which asks for the newest package */
    private MainActivity secondResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup has already resumed once, so pause and resume gives the second resume.
        controller.pause().resume();
        // takeRequest waits up to 10 seconds; the path carries the current version 1 and the os
        // android.
        assertEquals("/api/version/index/version/1/os/android/", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        return controller.get();
    }

    @Test
    public void newerPackageIsDownloadedUnzippedAndServed() throws Exception {
        // The server answers requests in order: first the version JSON with code 0000 and a down
        // URL, then the zip itself.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0000\",\"down\":\"" + server.url("/down/2.zip") + "\"}"));
        // The entry path 2/gyyjks/page/one.html places the new page root at html/2/gyyjks once it
        // is unzipped.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("2/gyyjks/page/one.html", "v2"))));
        MainActivity activity = secondResume();

        SharedPreferences sp = activity.getSharedPreferences("USER_info", 0);
        // The download and unzip finish asynchronously, so the test polls up to 200 times, 50 ms
        // apart (about 10 seconds), for h5url 2.
        for (int i = 0; i < 200 && !"2".equals(sp.getString("h5url", "")); i++) Thread.sleep(50);
        assertEquals("2", sp.getString("h5url", ""));
        File files = activity.getFilesDir();
        // The zip is kept as down/2.zip, named after the last URL segment.
        assertTrue(new File(files, "gyyjks/down/2.zip").isFile());
        assertEquals("v2", fun.readFileSdcardFile(files + "/gyyjks/html/2/gyyjks/page/one.html"));
        assertEquals("file://" + files.getAbsolutePath() + "/gyyjks/html/2/gyyjks", fun.getAss_url(activity));

        // A fresh activity reads the stored version and root, which proves the switch persists.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("2", fun.getH5url(restarted));
        assertEquals("file://" + files.getAbsolutePath() + "/gyyjks/html/2/gyyjks", fun.getAss_url(restarted));
    }

    @Test
    public void otherAnswersLeaveTheVersion() throws Exception {
        // Exceptions from any thread go to this default handler, so a crash on a background thread
        // fails the test instead of going unseen; finally restores the old handler.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Three bodies are tried: a code other than 0000, an empty object and text that is not
            // JSON; each gets one request and must leave version 1.
            for (String body : new String[]{"{\"code\":\"0001\"}", "{}", "Bad Gateway"}) {
                server.enqueue(new MockResponse().setBody(body));
                MainActivity activity = secondResume();
                // A fixed 500 ms wait for the background handling, because nothing signals that it
                // has finished.
                Thread.sleep(500);
                assertEquals(null, crash[0]);
                assertEquals("1", fun.getH5url(activity));
                assertEquals("file:///android_asset/gyyjks", fun.getAss_url(activity));
            }
            // One request per activity means no download was ever attempted.
            assertEquals(3, server.getRequestCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void unzipReportsSuccessAndFailure() throws Exception {
        File dir = tmp.getRoot();
        File good = new File(dir, "3.zip");
        File bad = new File(dir, "4.zip");
        try (FileOutputStream out = new FileOutputStream(good)) {
            out.write(zip("3/a/b.txt", "b"));
        }
        // Plain text saved under a .zip name makes ZipFile throw, which gives -1.
        fun.writeFileSdcardFile(bad.getPath(), "not a zip");
        final int[] codes = new int[2];
        // Both calls pass isDeleteZip true: the good zip is deleted after extraction, while the
        // bad one stays.
        Unzip.upZipFile(good, dir + "/html", true, new myCallBack() {
            @Override
            public void fail(int errCode) {
                codes[0] = errCode;
            }
        });
        Unzip.upZipFile(bad, dir + "/html", true, new myCallBack() {
            @Override
            public void fail(int errCode) {
                codes[1] = errCode;
            }
        });
        assertEquals(1, codes[0]);
        assertEquals("b", fun.readFileSdcardFile(dir + "/html/3/a/b.txt"));
        assertTrue(!good.exists() && bad.exists());
        assertEquals(-1, codes[1]);
    }
}
