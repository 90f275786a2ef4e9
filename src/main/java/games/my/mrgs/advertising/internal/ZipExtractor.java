package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a directory and returns false instead of throwing on I/O failure.
 */
final class ZipExtractor {

    // here we try to unzip the given file into the path received in arguments
    static boolean unpackZip(String path, File zipFile) {
        InputStream is;
        ZipInputStream zis;
        try {
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            File targetDir = new File(path);
            boolean anyEntry = false;
            while ((ze = zis.getNextEntry()) != null) {
                anyEntry = true;
                String filename = ze.getName();
                File targetFile = new File(path, filename);

                // Canonical paths resolve ".." and links, so an entry like "../x" fails the prefix
                // check and stops the whole extraction.
                String targetPath = targetFile.getCanonicalPath();
                // The trailing separator stops a sibling such as "dir2" from matching the prefix
                // "dir".
                String targetDirPath = targetDir.getCanonicalPath() + File.separator;
                if (!targetPath.startsWith(targetDirPath)) {
                    throw new IOException("Illegal name: " + filename);
                }

                if (ze.isDirectory()) {
                    // The mkdirs result is not checked; a file entry whose parent directory was
                    // never listed as an entry gets that directory created before it is opened.
                    targetFile.mkdirs();
                } else {
                    targetFile.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(targetFile);

                    MRGSStreamUtils.copy(zis, fout);
                    fout.close();
                    zis.closeEntry();

                }
            }
            zis.close();
            // A file that is no zip has no entry at all.
            if (!anyEntry) {
                throw new IOException("no zip entry");
            }
        } catch (IOException e) {
            // Entries written before the failure stay on disk.
            MRGSLog.error("ZipExtractor can not extract zip file: " + zipFile.getAbsolutePath(), e);
            return false;
        }
        return true;
    }

}
