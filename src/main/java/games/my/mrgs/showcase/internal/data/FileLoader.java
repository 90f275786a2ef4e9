/*
 * Downloads a list of files for one campaign on an AsyncTask and reports a single outcome to a
 * FileLoadingDelegate from onPostExecute. Each Job pairs a link, a target file and an expected
 * MD5. A HEAD request first checks whether the local copy already matches; otherwise the file is
 * fetched with GET and verified. An ETag holding an MD5 overrides the job's hash. It is stored in
 * the shared field hashFromETag, so the most recent response decides what the next comparison
 * expects. Links that fail LinkUtils.validateLink are appended to the MRGS host.
 */
package games.my.mrgs.showcase.internal.data;

import android.os.AsyncTask;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.utils.LinkUtils;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.BROKEN_FILE;
import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.INVALID_REQUEST;
import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.NO_CONNECTION;
import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.OK;
import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.STORAGE_ERROR;

public class FileLoader {

    /**
     * LoadingTask itself produces only OK, STORAGE_ERROR, NO_CONNECTION, INVALID_REQUEST and
     * BROKEN_FILE.
     */
    public enum LoadingStatus {
        OK, INCORRECT_PARAMS, STORAGE_ERROR, NO_CONNECTION, INVALID_REQUEST, SERVER_ERROR, BROKEN_FILE, INVALID_LINK
    }

    public interface FileLoadingDelegate {

        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus cause);
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {

        private static final String TAG = "LoadingTask";
        private static final String E_TAG = "ETag";

        private final FileLoadingDelegate _delegate;

        protected final String _campaignId;
        protected final List<Job> _data;

        /**
         * Overwritten by each successful response in extractHash, and reset to null when the ETag
         * is missing or not an MD5.
         */
        protected String hashFromETag = null;

        public LoadingTask(String campaignId, List<Job> data, FileLoadingDelegate listener) {
            _data = data;
            _campaignId = campaignId;
            _delegate = listener;
        }

        /**
         * Jobs run in order and stop at the first failure. A job whose local file already matches
         * is skipped without being downloaded again.
         */
        @Override
        protected LoadingStatus doInBackground(Void... voids) {
            // An empty job list yields OK without any network access.
            LoadingStatus result = OK;
            for (Job job : _data) {
                // Any non-OK result from the check, whether a missing file, a hash mismatch or a
                // network error, leads to a full download; the check's status itself is discarded.
                LoadingStatus status = exists(job.link, job.data, job.hash);
                if (status == OK) {
                    continue;
                }

                result = downloadFile(job.link, job.data);
                if (result != OK) {
                    return result;
                }

                // At this point hashFromETag reflects the GET response, because downloadFile runs
                // extractHash again.
                String expectedHash = MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : job.hash;
                if (!MRGS.md5File(job.data.getAbsolutePath()).equals(expectedHash)) {
                    AdsMetrics.hashCheckingError(_campaignId);
                    MRGSLog.d(TAG + " advert file broken cause hash file not equals");
                    return BROKEN_FILE;
                }

            }
            return result;
        }



        /**
         * Absolute links are used as they are. Anything else is treated as a path and appended to
         * the host string from getMRGSHost().
         */
        private HttpURLConnection openConnection(String link) throws IOException {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            URL url = LinkUtils.validateLink(link) ? new URL(link) : new URL(service.getHost().getMRGSHost() + link);
            return (HttpURLConnection) url.openConnection();
        }


        /**
         * A missing local file returns BROKEN_FILE without touching the network.
         * FileNotFoundException must be caught before IOException because it is a subclass of it.
         */
        private LoadingStatus exists(String link, File file, String hash) {
            try {

                if (!file.exists()) {
                    MRGSLog.d(TAG + " advert not exist for link: " + link + " at path " + file.getAbsolutePath());
                    return BROKEN_FILE;
                }

                HttpURLConnection conn = openConnection(link);
                conn.setRequestMethod("HEAD");

                MRGSLog.d(TAG + " request hash by url: " + conn.getURL());

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    extractHash(conn);

                    String expectedHash = MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : hash;
                    if (MRGS.md5File(file.getAbsolutePath()).equals(expectedHash)) {
                        MRGSLog.d(TAG + " skip download advert cause it's already downloaded and hash file equals");
                        return OK;
                    } else {
                        AdsMetrics.localHashCheckingError(_campaignId);
                        MRGSLog.d(TAG + " advert file broken cause hash file not equals");
                        return BROKEN_FILE;
                    }
                } else {
                    MRGSLog.d(TAG + " cannot download hash cause: " + conn.getResponseMessage());
                    return INVALID_REQUEST;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return NO_CONNECTION;
            }
        }

        /**
         * The request uses the default GET method, and the file is written only for a 200
         * response. Other codes return INVALID_REQUEST.
         */
        protected LoadingStatus downloadFile(String link, File file) {
            try {
                MRGSLog.d(TAG + " saving content from url: " + link + " at path " + file.getAbsolutePath());
                HttpURLConnection conn = openConnection(link);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    extractHash(conn);
                    extractFile(conn, file);
                    MRGSLog.d(TAG + " saved content from url: " + conn.getURL() + " at path " + file.getAbsolutePath());
                    return OK;
                } else {
                    MRGSLog.d(TAG + " cannot download file cause: " + conn.getResponseMessage());
                    return INVALID_REQUEST;
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return STORAGE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return NO_CONNECTION;
            }
        }

        protected void extractHash(HttpURLConnection conn) {
            String hash = conn.getHeaderField(E_TAG);
            if (MRGSStringUtils.isNotEmpty(hash)) {
                MRGSLog.d(TAG + " " + E_TAG + ": " + hash);

                // Strips surrounding quotes, for example a quoted 32-character value becomes the
                // bare value. A lone quote character gives front 1 and end 0, so substring throws;
                // hash becomes null and is handled by the check below.
                int length = hash.length();
                int front = hash.startsWith("\"") ? 1 : 0;
                int end = hash.endsWith("\"") ? length - 1 : length;

                try {
                    hash = hash.substring(front, end);
                } catch (IndexOutOfBoundsException ex) {
                    MRGSLog.d(TAG + " hash substring failed: " + hash);
                    hash = null;
                }

                if (MRGS.isMd5Hash(hash)) {
                    hashFromETag = hash;
                    MRGSLog.d(TAG + " hash from " + E_TAG + ": " + hashFromETag);
                } else {
                    hashFromETag = null;
                    MRGSLog.d(TAG + " " + E_TAG + " is broken: " + hash);
                }
            } else {
                hashFromETag = null;
                MRGSLog.d(TAG + " cannot extract hash cause " + E_TAG + " is null");
            }
        }

        /**
         * Creates missing parent directories first, then streams the whole response body into the
         * file.
         */
        private void extractFile(HttpURLConnection conn, File output) throws IOException {
            output.getParentFile().mkdirs();
            OutputStream out = new BufferedOutputStream(new FileOutputStream(output));
            InputStream inputStream = conn.getInputStream();
            MRGSStreamUtils.copy(inputStream, out);
            out.flush();
            out.close();
            inputStream.close();
        }

        /**
         * The single outcome for the whole job list. A null delegate means the result is dropped
         * silently.
         */
        @Override
        protected void onPostExecute(LoadingStatus status) {
            if (_delegate != null) {
                if (status == OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, status);
                }
            }
        }
    }

    /**
     * hash is the fallback expected MD5, used only when a response carries no usable ETag.
     */
    public static class Job {

        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }
}
