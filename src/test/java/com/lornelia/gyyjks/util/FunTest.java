/*
 * Tests the helpers in fun: MD5 signing, URL, Unicode and entity encodings, file names taken from
 * a download, reading and writing text files, listing files, and small app and status-bar helpers.
 */
package com.lornelia.gyyjks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class FunTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void signAcceptsOnlyDataWhoseTokenIsTheMd5OfTheRest() {
        // The standard MD5 test vector, as lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", fun.MD5("abc"));
        // sign accepts a JSON object whose token field equals the MD5 of the same text with the
        // token removed; changing a to 2 breaks the match.
        String rest = "{\"a\":\"1\",\"b\":\"x\"}";
        String token = fun.MD5(rest);
        assertTrue(fun.sign("{\"a\":\"1\",\"b\":\"x\",\"token\":\"" + token + "\"}"));
        assertFalse(fun.sign("{\"a\":\"2\",\"b\":\"x\",\"token\":\"" + token + "\"}"));
        assertFalse(fun.sign(null));
        // Numbers and characters such as = < > ' must be hashed exactly as written, with no
        // escaping.
        String numbersAndMarks = "{\"n\":1,\"s\":\"a=b<c>'\"}";
        assertTrue(fun.sign(numbersAndMarks.replace("}", ",\"token\":\"" + fun.MD5(numbersAndMarks) + "\"}")));
        // Data without a token field is rejected, just like null.
        assertFalse(fun.sign(rest));
    }

    @Test
    public void encodingsGiveBackTheText() {
        String text = "中文 a&b=c";
        // Form encoding gives UTF-8 percent escapes and turns the space into +.
        assertEquals("%E4%B8%AD%E6%96%87+a%26b%3Dc", fun.toURLEncoded(text));
        assertEquals(text, fun.toURLDecoded(fun.toURLEncoded(text)));
        assertEquals("\\u4e2d\\u6587", fun.stringToUnicode("中文"));
        assertEquals("x中文\\q", fun.decode("x\\u4e2d\\u6587\\q"));
        assertEquals("中文", fun.decode2("&#20013;&#25991;"));
        // decode2 converts decimal &#n; entities; &#12& has no semicolon and stays literal.
        assertEquals("a中b&#12&", fun.decode2("a&#20013;b&#12&"));
        assertTrue(fun.isChinese("abc中"));
        assertFalse(fun.isChinese("abc"));
        // strs_del removes the comma-separated item at index 1, counting from zero.
        assertEquals("a,c", new fun().strs_del("a,b,c", 1));
    }

    @Test
    public void fileNameComesFromContentDispositionElseFromTheUrl() {
        // The first response's Content-Disposition filename wins; the second response has none, so
        // the name comes from the last URL segment.
        server.enqueue(new MockResponse().addHeader("Content-Disposition", "attachment; filename=report.zip"));
        server.enqueue(new MockResponse());
        assertEquals("report.zip", fun.getFileName(server.url("/down/123").toString()));
        assertEquals("456.zip", fun.getFileName(server.url("/down/456.zip").toString()));
    }

    @Test
    public void textFilesAndFolders() throws Exception {
        File dir = tmp.getRoot();
        String path = dir + "/a.txt";
        assertFalse(fun.fileIsExists(path));
        fun.writeFileSdcardFile(path, "你好 world");
        assertTrue(fun.fileIsExists(path));
        assertEquals("你好 world", fun.readFileSdcardFile(path));
        // 1500 characters of 3 bytes each make 4500 UTF-8 bytes, which checks that longer
        // multibyte text survives a round trip.
        String longText = "中".repeat(1500);
        fun.writeFileSdcardFile(path, longText);
        assertEquals(longText, fun.readFileSdcardFile(path));
        // Files are listed as full paths; a missing folder gives null, not an empty list.
        assertEquals(Arrays.asList(path), fun.getFilesAllName(dir));
        assertEquals(null, fun.getFilesAllName(new File(dir, "none")));
        assertEquals("c", fun.getLastElement(Arrays.asList("a", "b", "c")));
    }

    @Test
    public void appAndScreenHelpers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("1.0", fun.getAppVersionName(RuntimeEnvironment.getApplication()));
        fun.setAndroidNativeLightStatusBar(activity, true);
        // true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view, and false clears it.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        fun.setAndroidNativeLightStatusBar(activity, false);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        fun.ShowToast(activity, "saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }
}
