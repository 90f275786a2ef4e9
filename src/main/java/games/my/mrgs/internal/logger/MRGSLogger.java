/*
 * Finds and deletes log files in one folder and ignores subfolders. The oldest file is picked by
 * modification time.
 */
package games.my.mrgs.internal.logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The folder of the SDK's log files waiting to be sent to the server, oldest first.
 */
public final class MRGSLogger {

    private final File directory;

    public MRGSLogger(File directory) {
        this.directory = directory;
    }

    /**
     * The oldest log file in the folder, null when there is none.
     */
    public File getFirstCompletedLog() {
        // listFiles gives null when the folder is missing or can't be read, and that case is
        // handled like an empty folder.
        final File[] logs = directory.listFiles(File::isFile);
        if (logs == null || logs.length == 0) {
            return null;
        }
        // Files with the same modification time are ordered by name, so repeated calls pick the
        // same file.
        Arrays.sort(logs, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return logs[0];
    }

    /**
     * Deletes the log file name from the folder; true when it was there and is gone.
     */
    public boolean deleteLogFile(String name) {
        final File file = new File(directory, name);
        return file.isFile() && file.delete();
    }
}
