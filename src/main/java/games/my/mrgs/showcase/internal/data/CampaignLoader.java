/*
 * Turns a slider or a single campaign into image downloads and turns their endings into listener
 * reports. Each request goes through start, which reuses or creates a Load keyed by the target
 * file; a Preload batch records which of those files it still waits for. When FileLoader calls a
 * Load back, finished updates the campaign report and every batch attached to that download. The
 * listener, the loads map and the preload field are shared state, and every path that touches them
 * holds this object's lock.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils.QUALITY;
import games.my.mrgs.showcase.internal.utils.FileUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads campaign images into the cache, one file per campaign and quality at
 * cacheDir/campaignId/name (see AdsImageUtils.getImageFile). A file already downloading is not
 * asked for twice.
 * <p>
 * preLoadContent fetches the low quality image of every campaign of a slider and reports the
 * slider, by its id, once all are done: loaded when at least one image is there (or the slider
 * has no campaigns), failed with the last cause when none is. loadCampaign fetches one image and
 * reports the campaign by its id. Reports arrive on the main thread, never during the call that
 * asked for them.
 */
public class CampaignLoader {

    private static final String TAG = CampaignLoader.class.getSimpleName();

    /**
     * The id is a slider id for preload reports and a campaign id for single-campaign reports.
     */
    public interface CampaignLoaderListener {
        void onContentLoaded(String id);

        void onContentLoadingFailed(String id, FileLoader.LoadingStatus status);
    }

    /**
     * Called from finished and finishPreload while this object's lock is held.
     */
    private final CampaignLoaderListener listener;
    /**
     * Running downloads by the absolute path of their file.
     */
    private final Map<String, Load> loads = new HashMap<>();
    /**
     * The slider being preloaded; a new preload replaces it and the old one is never reported.
     */
    private Preload preload;
    /**
     * Set only when a preload ends with content; cleared by a new preload and by removeContent.
     */
    private boolean contentLoaded = false;

    public CampaignLoader(CampaignLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * True when the last preload brought content and no preload runs nor content was removed
     * since.
     */
    public synchronized boolean isContentAvailable() {
        return contentLoaded && preload == null;
    }

    public synchronized void preLoadContent(@NonNull RollerAds rollerAds, @NonNull File cacheDir) {
        MRGSLog.vp(TAG + " preload slider " + rollerAds.getId());
        // Without this reset, a preload that fails would leave the true value of an earlier one in
        // place.
        contentLoaded = false;
        final Preload batch = new Preload(rollerAds.getId());
        preload = batch;
        for (Campaign campaign : rollerAds.getCampaigns()) {
            // Counts campaigns without an image too. A slider whose campaigns all lack images
            // therefore ends with campaigns > 0 and loaded 0, and is reported as failed rather
            // than loaded.
            batch.campaigns++;
            Load load = start(campaign, cacheDir, QUALITY.LOW);
            if (load == null) {
                batch.failure = FileLoader.LoadingStatus.INVALID_LINK;
                continue;
            }
            // The download may already be running for an earlier preload or a loadCampaign call;
            // this batch is still told when it ends.
            load.batches.add(batch);
            batch.pending.add(load.key);
        }
        // Example: two campaigns, neither with a low quality image, leave pending empty with
        // campaigns 2 and loaded 0, so the posted finishPreload reports INVALID_LINK.
        if (batch.pending.isEmpty()) {
            // Nothing to wait for; reported later all the same, as a download would be.
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    finishPreload(batch);
                }
            });
        }
    }

    public synchronized void loadCampaign(@NonNull final Campaign campaign, @NonNull File cacheDir, @NonNull QUALITY quality) {
        Load load = start(campaign, cacheDir, quality);
        if (load == null) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.INVALID_LINK);
                }
            });
            return;
        }
        // finished takes the same lock, so the download cannot end between start and this flag.
        // Asking twice for the same file still gives a single report.
        load.reportCampaign = true;
    }

    /**
     * True when the low quality image of every campaign with an image is in the cache.
     */
    public boolean exists(@NonNull RollerAds rollerAds, @NonNull File cacheDir) {
        // Not synchronized; it only looks at files.
        for (Campaign campaign : rollerAds.getCampaigns()) {
            File file = AdsImageUtils.getImageFile(campaign, cacheDir, QUALITY.LOW);
            // A campaign with no image file does not count as missing, so a slider without
            // campaigns gives true.
            if (file != null && !file.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the campaign's cache folder; the loaded content is no longer complete.
     */
    public synchronized void removeContent(@NonNull Campaign campaign, @NonNull File cacheDir) {
        FileUtils.deleteDirectory(new File(AdsImageUtils.getCampaignFolder(campaign, cacheDir)));
        contentLoaded = false;
    }

    /**
     * The running or a new download of the campaign's image, or null when the campaign has no
     * usable image of that quality.
     */
    @Nullable
    private Load start(@NonNull Campaign campaign, @NonNull File cacheDir, @NonNull QUALITY quality) {
        File file = AdsImageUtils.getImageFile(campaign, cacheDir, quality);
        if (file == null) {
            MRGSLog.vp(TAG + " campaign " + campaign.getId() + " has no " + quality + " image");
            return null;
        }
        // Keyed by absolute path, so requests that map to the same file share one download.
        String key = file.getAbsolutePath();
        Load load = loads.get(key);
        if (load == null) {
            SuitableImage image = AdsImageUtils.getSuitableImage(campaign, quality);
            load = new Load(key, file, campaign.getId());
            loads.put(key, load);
            List<FileLoader.Job> jobs = new ArrayList<>();
            jobs.add(new FileLoader.Job(image.url, file, image.hash));
            // The Load is the task's delegate, so both outcomes come back through finished.
            new FileLoader.LoadingTask(campaign.getId(), jobs, load).executeOnExecutor(MRGSThreadUtil.getExecutor());
        }
        return load;
    }

    private synchronized void finished(Load load, FileLoader.LoadingStatus status) {
        // Removed first, so a later request for this file starts a new download instead of joining
        // one that has ended.
        loads.remove(load.key);
        if (status == FileLoader.LoadingStatus.BROKEN_FILE) {
            // A file that failed its hash check is not kept for display.
            if (load.file.exists() && !load.file.delete()) {
                MRGSLog.d(TAG + " cannot delete broken file " + load.key);
            }
        }

        // The campaign report goes out before any batch is updated.
        if (load.reportCampaign) {
            if (status == FileLoader.LoadingStatus.OK) {
                listener.onContentLoaded(load.campaignId);
            } else {
                listener.onContentLoadingFailed(load.campaignId, status);
            }
        }

        // One download can serve several batches, but finishPreload reports only the current one.
        for (Preload batch : load.batches) {
            batch.pending.remove(load.key);
            if (status == FileLoader.LoadingStatus.OK) {
                batch.loaded++;
            } else {
                // Each failure overwrites the last, so the slider report carries the failure
                // recorded last.
                batch.failure = status;
            }
            if (batch.pending.isEmpty()) {
                finishPreload(batch);
            }
        }
    }

    private synchronized void finishPreload(Preload batch) {
        // Drops batches replaced by a newer preload. It also stops a second report when a campaign
        // listed twice puts the same batch in load.batches twice.
        if (batch != preload) return;
        preload = null;
        // Example: three campaigns, one loaded and two failed, give loaded 1, so content counts as
        // loaded.
        if (batch.loaded > 0 || batch.campaigns == 0) {
            contentLoaded = true;
            listener.onContentLoaded(batch.rollerId);
        } else {
            MRGSLog.vp(TAG + " slider " + batch.rollerId + " has no image loaded, cause: " + batch.failure);
            listener.onContentLoadingFailed(batch.rollerId, batch.failure);
        }
    }

    /**
     * One preload: campaigns counts every campaign, loaded counts successful downloads, and
     * pending holds the file keys still awaited.
     */
    private static final class Preload {
        final String rollerId;
        final Set<String> pending = new HashSet<>();
        int campaigns;
        int loaded;
        FileLoader.LoadingStatus failure = FileLoader.LoadingStatus.INVALID_REQUEST;

        Preload(String rollerId) {
            this.rollerId = rollerId;
        }
    }

    /**
     * One running download of one file. It lists the batches waiting for it and records whether
     * its campaign must be reported on its own.
     */
    private final class Load implements FileLoader.FileLoadingDelegate {
        final String key;
        final File file;
        final String campaignId;
        final List<Preload> batches = new ArrayList<>();
        boolean reportCampaign;

        Load(String key, File file, String campaignId) {
            this.key = key;
            this.file = file;
            this.campaignId = campaignId;
        }

        @Override
        public void onContentLoaded(String campaignId) {
            // The campaign id passed by the callback is not used; the Load's own fields identify
            // what ended.
            finished(this, FileLoader.LoadingStatus.OK);
        }

        @Override
        public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus cause) {
            finished(this, cause);
        }
    }
}
