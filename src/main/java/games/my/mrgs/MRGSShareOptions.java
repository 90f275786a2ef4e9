/*
 * Mutable builder of share content; its setters return this so calls can be chained.
 */
package games.my.mrgs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What MRGSApplication#share offers to the system share sheet: a text and/or files. Files are
 * shared through the app's FileProvider, so they must lie under its configured paths.
 */
public final class MRGSShareOptions {

    private String text;
    /**
     * Starts empty and is never reassigned; addFile checks neither for duplicates nor for null.
     */
    private final List<File> files = new ArrayList<>();

    public String getText() {
        return text;
    }

    public MRGSShareOptions setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Returns the live list, so a caller's changes to it change these options too.
     */
    public List<File> getFiles() {
        return files;
    }

    public MRGSShareOptions addFile(File file) {
        files.add(file);
        return this;
    }
}
