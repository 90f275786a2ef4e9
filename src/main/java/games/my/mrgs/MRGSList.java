/*
 * Persists a list of JSON-shaped values. save serializes the whole list with MRGSJson and writes
 * it as UTF-8, and open reads the file back and parses it the same way. Both log I/O failures
 * instead of throwing.
 */
package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A list of objects whose items may be nested MRGSMap and MRGSList instances, as produced by
 * MRGSJson. It is persisted to a file as JSON.
 */
public class MRGSList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public MRGSList() {
    }

    public MRGSList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Writes the list as JSON to the file at path, replacing its content.
     */
    public void save(String path) {
        try {
            // Files.write creates the file or truncates an existing one; a missing parent
            // directory ends in the IOException branch, which only logs, so the caller gets no
            // sign of failure.
            Files.write(new File(path).toPath(), MRGSJson.stringWithList(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MRGSLog.error("MRGSList couldn't save to " + path, e);
        }
    }

    /**
     * Reads a list saved with save; answers null when the file is missing or does not hold a list.
     */
    public static MRGSList open(String path) {
        File file = new File(path);
        // A directory or an absent path answers null without any log line; only read errors are
        // logged.
        if (!file.isFile()) {
            return null;
        }
        try {
            return MRGSJson.listWithString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            MRGSLog.error("MRGSList couldn't open " + path, e);
            return null;
        }
    }
}
