/*
 * Recursive file deletion: children are deleted depth-first before their parent, because a
 * directory can only be deleted once it is empty.
 */
package games.my.mrgs.showcase.internal.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes the directory with everything in it; a plain file is deleted too, and a missing or
     * null one is left alone.
     */
    public static void deleteDirectory(@Nullable File directory) {
        if (directory == null || !directory.exists()) return;
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        if (!directory.delete()) {
            MRGSLog.d("FileUtils cannot delete " + directory.getAbsolutePath());
        }
    }
}
