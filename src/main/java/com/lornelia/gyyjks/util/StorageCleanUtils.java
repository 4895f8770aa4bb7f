/*
 * Deletes a file, or a directory tree depth first, so that each folder is empty before the code
 * deletes it.
 */
package com.lornelia.gyyjks.util;

import java.io.File;

public class StorageCleanUtils {
    /**
     * 删除文件，或文件夹下的所有内容
     * @param deleteThisPath 是否同时删除该文件夹本身
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        File file = new File(filePath);
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                // Children are always deleted together with their folder; the flag decides only
                // whether the top folder itself goes.
                deleteFolderFile(child.getAbsolutePath(), true);
            }
            if (deleteThisPath) {
                file.delete();
            }
        } else {
            file.delete();
        }
    }
}
