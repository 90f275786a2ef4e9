/*
 * Copies streams through a fixed 8 KB buffer and reads whole streams into UTF-8 strings;
 * MRGSFileManager uses both for its reads.
 */
package games.my.mrgs.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class MRGSStreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private MRGSStreamUtils() {
    }

    /**
     * Copies everything left in input to output. Neither stream is closed.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at the end, and only the count it reports is written, so a short
        // final read adds no stale buffer bytes.
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String streamToString(InputStream input) throws IOException {
        // The stream is closed even when copying fails, which is why streamToString takes
        // ownership of it and copy does not.
        try (InputStream in = input) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(in, output);
            // Decoding happens only after all bytes are collected, so a multi-byte character that
            // spans two buffer reads is not split.
            return output.toString("UTF-8");
        }
    }
}
