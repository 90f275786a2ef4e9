/*
 * Builds the SDK's storage directories under the app's private files directory and reads, writes
 * and deletes files there. Each path getter ends in directoryPath, which creates the directory
 * first. Read and write failures are logged instead of thrown, so callers see null or an unchanged
 * file. The no-argument getters take their Context from MRGService, so they depend on it already
 * holding an application context.
 */
package games.my.mrgs.utils;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers and the SDK's storage directories inside the application's private files
 * directory. Every directory path ends with a separator and exists once returned.
 */
public final class MRGSFileManager {

    private static final String PASTEBOARD_DIR = "pasteboard";
    private static final String AUTH_DIR = "auth";

    private MRGSFileManager() {
    }

    public static String getWritableAppPath(Context context) {
        return directoryPath(context.getFilesDir());
    }

    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    public static String getPastboardPath() {
        return directoryPath(new File(getWritableAppPath(), PASTEBOARD_DIR));
    }

    public static String getAuthPath() {
        return directoryPath(new File(getWritableAppPath(), AUTH_DIR));
    }

    public static boolean existFile(String path) {
        return new File(path).exists();
    }

    /**
     * Returns the whole file, or null when it is missing or cannot be read.
     */
    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    public static byte[] readFile(File file) {
        // isFile is false both for a missing path and for a directory, so either case returns null
        // without opening a stream. An empty file still gives a zero-length array, which callers
        // can tell apart from null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(input, output);
            return output.toByteArray();
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager couldn't read " + file.getAbsolutePath() + ", cause: " + e);
            return null;
        }
    }

    /**
     * Replaces the file's content with data, creating missing parent directories. Failures are
     * logged.
     */
    public static void writeFile(byte[] data, String path) {
        writeFile(data, new File(path));
    }

    public static void writeFile(byte[] data, File file) {
        // Null data is logged and the file is left as it was, rather than being truncated to zero
        // bytes.
        if (data == null) {
            MRGSLog.error("MRGSFileManager has no data to write to " + file.getAbsolutePath());
            return;
        }
        final File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the parent still cannot be created, the
            // FileOutputStream below fails and the failure is logged.
            parent.mkdirs();
        }
        // FileOutputStream opens without append, so existing content is replaced, not extended.
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(data);
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager couldn't write " + file.getAbsolutePath() + ", cause: " + e);
        }
    }

    /**
     * Reads the file as UTF-8 text.
     */
    public static String fileToString(File file) throws IOException {
        // Unlike readFile, a missing or unreadable file here throws, and streamToString closes the
        // stream it is given.
        return MRGSStreamUtils.streamToString(new FileInputStream(file));
    }

    /**
     * Deletes the directory with everything in it; a plain file is deleted too.
     */
    public static void deleteDirectory(File directory) {
        // listFiles returns null for a plain file or an unlistable directory, so recursion stops
        // there and only delete runs.
        final File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are removed depth-first because delete fails on a directory that still
                // has entries; every delete result is ignored.
                deleteDirectory(child);
            }
        }
        directory.delete();
    }

    private static String directoryPath(File directory) {
        directory.mkdirs();
        // The trailing separator lets callers append a file name directly, for example
        // getAuthPath() + "token".
        return directory.getAbsolutePath() + File.separator;
    }
}
