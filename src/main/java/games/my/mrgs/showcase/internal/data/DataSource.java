/*
 * Serves bitmaps for campaign positions in a RollerAds. It prefers a cached high-quality image,
 * then a cached low-quality one, then the shared default. Whatever is missing is queued: disk
 * files are decoded through BitmapLoaderUtils and absent files are downloaded through
 * CampaignLoader. Results come back through the two listener interfaces it implements and are
 * turned into position-based calls on the SourceUpdateListener. Decoded bitmaps go into a small
 * LruCache keyed by absolute path. Failed campaigns are removed from the shared RollerAds, which
 * shifts later positions, and onStop cancels pending decode tasks.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils.QUALITY;
import games.my.mrgs.showcase.internal.utils.BitmapLoaderUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.BROKEN_FILE;
import static games.my.mrgs.showcase.internal.data.FileLoader.LoadingStatus.INVALID_LINK;
import static games.my.mrgs.showcase.internal.utils.AdsImageUtils.QUALITY.HIGH;
import static games.my.mrgs.showcase.internal.utils.AdsImageUtils.QUALITY.LOW;

public class DataSource
        implements BitmapLoaderUtils.BitmapLoaderListener, CampaignLoader.CampaignLoaderListener {

    private static final String TAG = DataSource.class.getSimpleName();

    /**
     * Three worker threads shared by every disk decode task started from loadImageFromStorage.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);

    /**
     * Latest progress value per position, written by onLoadProgress; its initial capacity is the
     * campaign count at construction.
     */
    private final SparseArrayCompat<Integer> _status;
    /**
     * Decode tasks still running, keyed by absolute file path. Entries leave in onLoadComplete or
     * all at once in onStop.
     */
    private final HashMap<String, BitmapLoaderUtils.BitmapLoaderTask> tasks = new HashMap<>();

    private final RollerAds slider;

    private final File cacheDir;
    /**
     * Holds at most 10 decoded bitmaps, since the default entry size is one per bitmap. Keys are
     * the absolute paths also used in tasks.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(10);
    /**
     * Receives this instance as listener, so download outcomes arrive in onContentLoaded and
     * onContentLoadingFailed.
     */
    private final CampaignLoader campaignLoader = new CampaignLoader(this);

    private SourceUpdateListener _listener;

    public DataSource(RollerAds slider, File cacheDir) {
        this.slider = slider;
        this.cacheDir = cacheDir;
        _status = new SparseArrayCompat<>(slider.getCampaignsSize());
    }

    public int getSize() {
        return slider.getCampaignsSize();
    }

    public void setDelegate(@NonNull SourceUpdateListener delegate) {
        _listener = delegate;
    }


    /**
     * Never blocks: it returns what is in memory now and schedules work for what is not. Example:
     * the high file is on disk but not cached, so a decode starts and the cached low bitmap is
     * returned, or the default if none. If neither file exists, only the low-quality download
     * starts; high quality is requested once a low bitmap is in memory.
     */
    @NonNull
    public Image getBitmap(int width, int height, int position) {

        List<Campaign> campaigns = slider.getCampaigns();
        // Positions can run past the list after failed campaigns were removed.
        if (position >= campaigns.size()) {
            MRGSLog.vp(TAG + " trying to get bitmap at position: " + position + " but has only: " + campaigns.size());
            return Image.defaultImage();
        }

        Campaign campaign = campaigns.get(position);
        File highQuality = AdsImageUtils.getImageFile(campaign, cacheDir, HIGH);

        if (highQuality != null && highQuality.exists()) { // exist
            Bitmap image = images.get(highQuality.getAbsolutePath());
            if (image != null) {
                return Image.newImage(image, HIGH);
            }

            // The position travels with the task so onLoadComplete can report which item changed.
            loadImageFromStorage(highQuality, width, height, position);

            return lowQualityImage(campaign);
        }

        File lowQuality = AdsImageUtils.getImageFile(campaign, cacheDir, LOW);

        if (lowQuality != null && lowQuality.exists()) {
            Bitmap image = images.get(lowQuality.getAbsolutePath());
            if (image != null) { // but high is missed - should load another high
                loadImageFromNetwork(campaign, HIGH);
                return Image.newImage(image, LOW);
            }

            loadImageFromStorage(lowQuality, width, height, position);

            // The low file is on disk but not decoded yet, so the placeholder is shown until
            // onLoadComplete fires.
            return Image.defaultImage();
        }

        loadImageFromNetwork(campaign, LOW);

        return Image.defaultImage();
    }

    /**
     * Looks only in the memory cache and never schedules any loading.
     */
    @NonNull
    private Image lowQualityImage(Campaign campaign) {
        File lowQuality = AdsImageUtils.getImageFile(campaign, cacheDir, LOW);
        if (lowQuality != null && lowQuality.exists()) {
            Bitmap image = images.get(lowQuality.getAbsolutePath());
            return image != null ? Image.newImage(image, LOW) : Image.defaultImage();
        }
        return Image.defaultImage();

    }

    /**
     * Starts at most one decode per path, so repeated getBitmap calls during a decode reuse the
     * running task.
     */
    private void loadImageFromStorage(File file, int width, int height, int position) {

        BitmapLoaderUtils.BitmapLoaderTask task = tasks.get(file.getAbsolutePath());
        if (task == null) {
            task = BitmapLoaderUtils.with(file, width, height, position);
            tasks.put(file.getAbsolutePath(), task);
            task.load(executor, this);
        }
    }

    public void loadImageFromNetwork(Campaign campaign, QUALITY quality) {
        campaignLoader.loadCampaign(campaign, cacheDir, quality);
    }

    /**
     * The task entry is removed first, so a later getBitmap can retry the same path. The bitmap is
     * cached even when no listener is set. A failed decode removes the campaign at that position
     * and reports it.
     */
    @Override
    public void onLoadComplete(Bitmap result, String path, int position, String error) {
        tasks.remove(path);
        if (result != null) {
            images.put(path, result);
        }

        if (_listener != null) {

            if (result != null) {
                _listener.onItemChanged(position);
            } else if (position < slider.getCampaignsSize()) {
                Campaign removed = slider.removeCampaign(position);
                _listener.onItemFailed(removed, error);
            }

        }
    }

    @Override
    public void onLoadProgress(int position, int progress) {
        _status.put(position, progress);
        if (_listener != null) {
            _listener.onProgress(position, progress);
        }
    }

    public void onStart() {
    }

    /**
     * Maps the id back to its current position by linear search. If it is not found, onItemChanged
     * receives -1.
     */
    @Override
    public void onContentLoaded(String campaignId) {

        if (_listener != null) {
            int position = -1;
            List<Campaign> campaigns = slider.getCampaigns();
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                if (campaignId.equals(campaigns.get(i).getId())) {
                    position = i;
                    break;
                }
            }
            _listener.onItemChanged(position);

        }
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus cause) {
        MRGSLog.vp(TAG + " onContentLoadingFailed campaignId: " + campaignId + ", cause: " + cause.name());
        // Other causes, such as NO_CONNECTION, are only logged, and the campaign stays in the
        // list.
        if (_listener != null && (cause == BROKEN_FILE || cause == INVALID_LINK)) { // file broken - should failed bitmap

            int position = -1;
            List<Campaign> campaigns = slider.getCampaigns();
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                if (campaignId.equals(campaigns.get(i).getId())) {
                    position = i;
                    break;
                }
            }

            // Skips the removal when the campaign is already gone, for example after an earlier
            // failure.
            if (position >= 0) {
                Campaign removed = slider.removeCampaign(position);
                _listener.onItemFailed(removed, "cannot load file");
            }

        }
    }

    /**
     * cancel(false) lets running decodes finish. Because the map is cleared, their later
     * tasks.remove in onLoadComplete finds nothing.
     */
    public void onStop() {
        for (BitmapLoaderUtils.BitmapLoaderTask task : tasks.values()) {
            task.cancel(false);
        }
        tasks.clear();
    }

    /**
     * Every position passed here is an index into the RollerAds list as it stands at the time of
     * the call.
     */
    interface SourceUpdateListener {

        void onItemChanged(int position);

        void onProgress(int position, int progress);

        void onItemFailed(Campaign campaign, String error);
    }
}
