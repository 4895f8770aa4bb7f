/*
 * Streams each zip entry to the same relative path under the target folder and creates folders as
 * needed. The archive is deleted only after a complete extraction.
 */
package com.lornelia.gyyjks.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip {
    /**
     * 解压zip到folderPath，完成后 callBack.fail(1)，失败时 callBack.fail(-1)
     */
    public static void upZipFile(File zipFile, String folderPath, boolean isDeleteZip, myCallBack callBack) {
        // try-with-resources closes the ZipFile on both the success path and the failure path
        // before the callback runs.
        try (ZipFile zf = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is joined to folderPath as given; for example, entry 3/a/b.txt is
                // written to folderPath/3/a/b.txt.
                File out = new File(folderPath, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive need not list a directory
                // entry before the files inside it.
                out.getParentFile().mkdirs();
                try (InputStream in = zf.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Copies in 8 KB chunks until read returns -1 at the end of the entry.
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a file that is not a zip, stops extraction; files already
            // written stay, and the early return keeps the archive.
            Log.e("Unzip", "upZipFile", e);
            callBack.fail(-1);
            return;
        }
        if (isDeleteZip) {
            zipFile.delete();
        }
        callBack.fail(1);
    }
}
