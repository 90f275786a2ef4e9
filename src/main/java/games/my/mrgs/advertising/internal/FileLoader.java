/*
 * Downloads campaign files on an AsyncTask and reports one LoadingStatus per task to a
 * FileLoadingDelegate. A caller builds one Job per file, gives the list to LoadingTask or
 * ZipLoadingTask and executes it. doInBackground runs load for each job in turn. load either keeps
 * a valid existing file, or fetches into a part file through download, open and save, checks it
 * with isFileValid and renames it over the target. The first status other than OK ends the task
 * and is what the delegate receives.
 */
package games.my.mrgs.advertising.internal;

import android.os.AsyncTask;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the files of an advertising campaign into its cache folder
 * (cacheDir/piligrim/&lt;campaign id&gt;/&lt;last segment of the file URL&gt;) and checks each one
 * against the MD5 hash the campaign carries. ZipLoadingTask also unpacks the downloaded archives
 * into the same folder.
 */
public final class FileLoader {

    private FileLoader() {
    }

    /**
     * Only OK means every job of a task finished; any other value is the status of the first job
     * that failed.
     */
    public enum LoadingStatus {
        /** Every file of the task is on disk and passed its check. */
        OK,
        /** The campaign link or a file URL cannot be used. */
        INVALID_LINK,
        /** The campaign has no content for its type, or the server refused a file. */
        INVALID_REQUEST,
        /** No connection could be made, or the transfer broke off. */
        NO_CONNECTION,
        /** A file could not be written in the campaign folder. */
        STORAGE_ERROR,
        /** A downloaded file does not match its hash, or an archive could not be unpacked. */
        BROKEN_FILE
    }

    /**
     * Told on the main thread once a task ends; campaignId is the id the task was created with.
     */
    public interface FileLoadingDelegate {

        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus status);
    }

    /**
     * One file to fetch: its URL, where it goes, and the MD5 it must have.
     */
    public static class Job {

        final String link;
        final File data;
        final String hash;
        final boolean isCheckHashDisabled;

        /**
         * @param link                URL of the file; a link without an http(s) scheme is taken
         *                            as a path on the SDK host.
         * @param data                target file in the campaign folder.
         * @param hash                expected MD5 of the file (hex, any case); empty means there
         *                            is nothing to check against.
         * @param isCheckHashDisabled true when the campaign asks to skip the hash check, so an
         *                            existing non-empty file is kept and a download is accepted as
         *                            it is.
         */
        public Job(String link, File data, String hash, boolean isCheckHashDisabled) {
            this.link = link;
            this.data = data;
            this.hash = hash;
            this.isCheckHashDisabled = isCheckHashDisabled;
        }
    }

    /**
     * Runs the jobs in order on the executor it is started on and stops at the first failure. A
     * file already on disk that passes its check is kept, and the next job follows. A download is
     * written to "&lt;name&gt;.&lt;thread id&gt;.part" and renamed only after it passed, so the
     * target name never holds a partial or broken file and two loads of one file at once do not
     * share a part file; one that finds the file already valid when it ends keeps that file.
     */
    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {

        private static final String TAG = "FileLoader";
        private static final String PART_SUFFIX = ".part";
        /**
         * Applied again on every redirect hop. The read timeout limits each blocking read, not the
         * whole download.
         */
        private static final int CONNECT_TIMEOUT_MS = 30_000;
        private static final int READ_TIMEOUT_MS = 60_000;
        /**
         * Trace: hops with i from 0 to 4 are followed, so five redirects. The response at i == 5
         * is returned as it is and then fails the 200 check in download.
         */
        private static final int MAX_REDIRECTS = 5;

        private final FileLoadingDelegate _delegate;
        protected final String _campaignId;
        protected final List<Job> _jobs;

        public LoadingTask(String campaignId, List<Job> jobs, FileLoadingDelegate delegate) {
            _campaignId = campaignId;
            // Copied so later changes to the caller's list do not reach the background thread. A
            // null list runs no jobs and ends as OK.
            _jobs = jobs != null ? new ArrayList<>(jobs) : new ArrayList<>();
            _delegate = delegate;
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // Sequential. Files of jobs that already passed stay on disk when a later job fails.
            for (Job job : _jobs) {
                final LoadingStatus status = load(job);
                if (status != LoadingStatus.OK) {
                    MRGSLog.d(TAG + " campaign " + _campaignId + " failed on " + job.link + ": " + status);
                    return status;
                }
            }
            return LoadingStatus.OK;
        }

        /**
         * Runs on the main thread.
         */
        @Override
        protected void onPostExecute(LoadingStatus status) {
            // With no delegate the result is dropped; the downloaded files stay in the folder.
            if (_delegate == null) {
                return;
            }
            if (status == LoadingStatus.OK) {
                _delegate.onContentLoaded(_campaignId);
            } else {
                _delegate.onContentLoadingFailed(_campaignId, status);
            }
        }

        private LoadingStatus load(Job job) {
            // Checked before the disk is touched, so an empty link never creates the folder.
            if (MRGSStringUtils.isEmpty(job.link)) {
                return LoadingStatus.INVALID_LINK;
            }
            if (job.data == null) {
                return LoadingStatus.STORAGE_ERROR;
            }

            // A file left by an earlier run or another task is kept when it passes isFileValid,
            // and no request is made.
            if (job.data.isFile() && isFileValid(job, job.data)) {
                MRGSLog.d(TAG + " " + job.data.getAbsolutePath() + " is already loaded");
                return LoadingStatus.OK;
            }

            final File folder = job.data.getParentFile();
            // When the folder is missing and cannot be created, the job fails as a storage error.
            // A null parent (a bare file name) skips this step, and the part file is then resolved
            // against the working directory.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                MRGSLog.error(TAG + " can not create " + folder.getAbsolutePath());
                return LoadingStatus.STORAGE_ERROR;
            }

            // Example: target "video.mp4" loaded on thread 42 gives "video.mp4.42.part" in the
            // same folder, so the final rename stays within one directory.
            final File part = new File(folder, job.data.getName() + "." + Thread.currentThread().getId() + PART_SUFFIX);
            final LoadingStatus status = download(job.link, part);
            if (status != LoadingStatus.OK) {
                // Anything the failed transfer wrote is removed; the target file is untouched.
                part.delete();
                return status;
            }

            // The downloaded part must pass the same check as an existing file: non-empty, and
            // matching the hash unless the check is off.
            if (!isFileValid(job, part)) {
                MRGSLog.d(TAG + " " + job.link + " does not match hash " + job.hash);
                part.delete();
                return LoadingStatus.BROKEN_FILE;
            }

            // Covers two loads of one file at once. The one that ends second finds the first one's
            // valid file, drops its own part and reports OK without replacing the file.
            if (job.data.isFile() && isFileValid(job, job.data)) {
                part.delete();
                return LoadingStatus.OK;
            }
            // An invalid or empty target is removed before the rename, as File.renameTo onto an
            // existing file is not guaranteed to succeed on every file system.
            if (job.data.exists() && !job.data.delete()) {
                part.delete();
                return LoadingStatus.STORAGE_ERROR;
            }
            // When the rename fails the part is removed too, so nothing of this download is left
            // behind.
            if (!part.renameTo(job.data)) {
                MRGSLog.error(TAG + " can not move " + part.getAbsolutePath() + " to " + job.data.getAbsolutePath());
                part.delete();
                return LoadingStatus.STORAGE_ERROR;
            }
            MRGSLog.d(TAG + " saved " + job.link + " at " + job.data.getAbsolutePath());
            return LoadingStatus.OK;
        }

        /**
         * With the check disabled any non-empty file passes; otherwise its MD5 must equal the
         * job's hash, ignoring case. A job without a hash has nothing to compare with, so the file
         * passes when it is not empty.
         */
        private boolean isFileValid(Job job, File file) {
            // File.length is 0 for a file that does not exist, so a missing file fails here as
            // well.
            if (file.length() <= 0) {
                return false;
            }
            if (job.isCheckHashDisabled || MRGSStringUtils.isEmpty(job.hash)) {
                return true;
            }
            // The digest is compared with the trimmed hash, ignoring case, so an upper-case hash
            // with a trailing space still matches the lower-case digest of the same bytes.
            return MRGS.md5File(file.getAbsolutePath()).equalsIgnoreCase(job.hash.trim());
        }

        private LoadingStatus download(String link, File target) {
            final URL url;
            try {
                url = toUrl(link);
            } catch (MalformedURLException e) {
                MRGSLog.error(TAG + " invalid file link: " + link, e);
                return LoadingStatus.INVALID_LINK;
            }
            // Only a relative link returns null, and only when no SDK host is known yet.
            if (url == null) {
                MRGSLog.d(TAG + " no host to resolve file link: " + link);
                return LoadingStatus.INVALID_LINK;
            }

            HttpURLConnection connection = null;
            try {
                connection = open(url);
                // open has already received the response; this reads the status of the last hop.
                final int code = connection.getResponseCode();
                // Any status but 200 is a refused request, including 206 and a redirect left over
                // once the limit is reached.
                if (code != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d(TAG + " " + connection.getURL() + " answered " + code);
                    return LoadingStatus.INVALID_REQUEST;
                }

                final InputStream input;
                try {
                    input = connection.getInputStream();
                } catch (IOException e) {
                    MRGSLog.error(TAG + " no content from " + connection.getURL(), e);
                    return LoadingStatus.NO_CONNECTION;
                }
                // save closes the input stream on every path, and disconnect follows in finally.
                return save(input, target);
            } catch (IOException e) {
                MRGSLog.error(TAG + " can not load " + link, e);
                return LoadingStatus.NO_CONNECTION;
            } finally {
                if (connection != null) {
                    // Runs on every exit, including the early returns for a bad status or a
                    // missing stream.
                    connection.disconnect();
                }
            }
        }

        /**
         * Follows redirects itself, since HttpURLConnection does not follow one that changes
         * between http and https.
         */
        private HttpURLConnection open(URL url) throws IOException {
            URL current = url;
            for (int i = 0; ; i++) {
                final HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // HttpURLConnection follows redirects within the same protocol itself. Only a
                // redirect between http and https comes back to this loop as a 3xx code.
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("GET");

                final int code = connection.getResponseCode();
                // 307 and 308 are written as numbers because HttpURLConnection has no constants
                // for them.
                final boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308;
                // A redirect status without a Location header is returned as it is and fails the
                // 200 check later.
                final String location = redirect ? connection.getHeaderField("Location") : null;
                if (location == null || i >= MAX_REDIRECTS) {
                    return connection;
                }
                connection.disconnect();
                // Resolved against the current URL, so a relative Location keeps the current
                // scheme and host while an absolute one replaces them.
                current = new URL(current, location);
                MRGSLog.d(TAG + " redirected to " + current);
            }
        }

        /**
         * Reading errors mean the transfer broke off; writing errors are storage errors.
         */
        private LoadingStatus save(InputStream input, File target) {
            final OutputStream output;
            try {
                // FileOutputStream truncates an existing file, so a part left from an earlier load
                // on the same thread id is overwritten, not appended to.
                output = new BufferedOutputStream(new FileOutputStream(target));
            } catch (IOException e) {
                MRGSLog.error(TAG + " can not write " + target.getAbsolutePath(), e);
                closeQuietly(input);
                return LoadingStatus.STORAGE_ERROR;
            }

            final byte[] buffer = new byte[8192];
            try {
                while (true) {
                    final int read;
                    try {
                        read = input.read(buffer);
                    } catch (IOException e) {
                        MRGSLog.error(TAG + " transfer of " + target.getName() + " broke off", e);
                        return LoadingStatus.NO_CONNECTION;
                    }
                    // -1 marks the end of the stream. An empty body still ends as OK here, and
                    // load then rejects it through isFileValid.
                    if (read == -1) {
                        break;
                    }
                    try {
                        output.write(buffer, 0, read);
                    } catch (IOException e) {
                        MRGSLog.error(TAG + " can not write " + target.getAbsolutePath(), e);
                        return LoadingStatus.STORAGE_ERROR;
                    }
                }
                try {
                    // Flushed inside the try, so buffered bytes that fail to reach the disk count
                    // as a storage error. Errors while closing are ignored.
                    output.flush();
                } catch (IOException e) {
                    MRGSLog.error(TAG + " can not write " + target.getAbsolutePath(), e);
                    return LoadingStatus.STORAGE_ERROR;
                }
                return LoadingStatus.OK;
            } finally {
                // Both streams are closed on every path, including the early returns on read or
                // write errors.
                closeQuietly(output);
                closeQuietly(input);
            }
        }

        /**
         * A link with an http or https scheme is used as it is; anything else is a path on the SDK
         * host. Null when the SDK has no host yet.
         */
        private static URL toUrl(String link) throws MalformedURLException {
            // Trimmed once, so the scheme test and the final URL see the same text.
            final String trimmed = link.trim();
            final String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return new URL(trimmed);
            }
            // Relative links need the host that MRGServiceImpl keeps, so the service instance is
            // cast to reach it.
            final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
            final String base = host != null ? host.getMRGSHost() : null;
            if (MRGSStringUtils.isEmpty(base)) {
                return null;
            }
            // When the base ends in a slash and the link starts with one, the link's slash is
            // dropped, so the joined URL has a single slash at the seam.
            final String path = base.endsWith("/") && trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
            return new URL(base + path);
        }

        private static void closeQuietly(java.io.Closeable closeable) {
            try {
                // Errors on close are ignored; the task's status is already decided by then.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A LoadingTask whose files are zip archives: once all of them are loaded, each is unpacked
     * into the folder it lies in, so a playable campaign gets index.html (and its background
     * mrgs_background.png) next to the archive. The archive is kept, since it is what tells later
     * runs the campaign is cached; an archive that can not be unpacked is deleted so it is loaded
     * again next time.
     */
    public static class ZipLoadingTask extends LoadingTask {

        public ZipLoadingTask(String campaignId, List<Job> jobs, FileLoadingDelegate delegate) {
            super(campaignId, jobs, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // Nothing is unpacked unless every archive was downloaded and checked first.
            final LoadingStatus status = super.doInBackground(voids);
            if (status != LoadingStatus.OK) {
                return status;
            }
            for (Job job : _jobs) {
                final File folder = job.data.getParentFile();
                // Each archive is unpacked into its own parent folder. A null parent is treated
                // like a failed unpack.
                if (folder == null || !ZipExtractor.unpackZip(folder.getAbsolutePath(), job.data)) {
                    MRGSLog.error("FileLoader campaign " + _campaignId + " can not unpack " + job.data.getAbsolutePath());
                    // Deleting the archive makes the isFile test in load fail next time, so the
                    // archive is downloaded and unpacked again.
                    job.data.delete();
                    return LoadingStatus.BROKEN_FILE;
                }
                MRGSLog.d("FileLoader unpacked " + job.data.getAbsolutePath() + " into " + folder.getAbsolutePath());
            }
            return LoadingStatus.OK;
        }
    }
}
