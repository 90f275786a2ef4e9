/*
 * Downloads the files one campaign needs into that campaign's directory and reports the outcome to
 * a single delegate. loadCampaign first checks the link and the campaign's validity. It then
 * builds download jobs that depend on the content type: an image and a video for VIDEO, an image
 * for STATIC, and a zip for PLAYABLE. These jobs run as a FileLoader task on the shared executor.
 * The task reports back through the FileLoadingDelegate callbacks, which clear the task's entry
 * and forward the result to the delegate. isContentAvailable and exists let callers ask whether a
 * load has finished or its files are already on disk, and removeContent deletes them.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    /**
     * Gets the outcome of each load. A failure may be reported right inside loadContent, when a
     * check fails, or later from a FileLoader callback.
     */
    interface MRGSAdvertisingLoadingDelegate {

        void onContentLoaded();

        void onContentLoadingFailed(final FileLoader.LoadingStatus status);
    }

    private final MRGSAdvertisingLoadingDelegate _delegate;
    /**
     * Cleared at the start of every load and by removeContent. Set to true only by the success
     * callback.
     */
    private boolean _contentLoaded;
    /**
     * Tasks still running, keyed by campaign id. An entry is added before the task starts and
     * removed by either callback.
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    MRGSAdvertisingLoader(final MRGSAdvertisingLoadingDelegate delegate) {
        _delegate = delegate;
    }

    void loadContent(
            final MRGSAdvertisingCampaign campaign,
            File campaignsDir) {
        loadCampaign(campaign, campaignsDir);
    }

    private void loadCampaign(
            final MRGSAdvertisingCampaign campaign,
            File campaignsDir) {
        // Null arguments return without calling the delegate at all.
        if (campaign == null || campaignsDir == null) {
            return;
        }

        _contentLoaded = false;

        // The link is checked before the campaign itself. Each failed check reports its own status
        // and returns before any directory or task is created.
        if (!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }
        if (!MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.getInstance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        // The type comes from fromMRGSMap, which always picks one of these three values.
        switch (campaign.getType()) {
            case VIDEO:
                loadVideoCampaign(campaignsDir, campaign);
                break;
            case STATIC:
                loadStaticCampaign(campaignsDir, campaign);
                break;
            case PLAYABLE:
                loadPlayableCampaign(campaignsDir, campaign);
                break;
        }
    }

    private void loadVideoCampaign(File campaignsDir, MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();

        // The image URL and hash are chosen for the current application size. A job is added only
        // when getImageFileName gives a name.
        final MRGSPair<String, String> imageUrlAndHash =
                MRGSAdvertisingUtils.getSuitableImagePath(
                        campaign,
                        MRGSDevice.getInstance().getApplicationWidth(),
                        MRGSDevice.getInstance().getApplicationHeight());

        final String imageFileName =
                MRGSAdvertisingUtils.getImageFileName(
                        campaign,
                        MRGSDevice.getInstance());

        final String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);

        final File campaignDirectory = MRGSAdvertisingUtils.getCampaignDir(campaignsDir, campaign);
        campaignDirectory.mkdirs();

        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        if (imageFileName != null) {
            final File to = new File(campaignDirectory, imageFileName);
            final boolean isCheckHashDisabled = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(imageUrlAndHash.first, to, imageUrlAndHash.second, isCheckHashDisabled));
        }

        if (videoFileName != null) {
            final String videoUrl = campaign.getVideoUrl();
            final File to = new File(campaignDirectory, videoFileName);
            final String hash = campaign.getVideoHash();
            final boolean isCheckHashDisabled = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(videoUrl, to, hash, isCheckHashDisabled));
        }

        final FileLoader.LoadingTask task = new FileLoader.LoadingTask(
                campaign.getId(),
                jobs,
                this
        );

        // Registered before execution starts, so the callback's remove finds the entry.
        // Registering afterwards could leave a stale entry that keeps isContentAvailable false.
        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor(), new Void[0]);
    }

    private void loadStaticCampaign(File campaignsDir, MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();

        final MRGSPair<String, String> imageUrlAndHash =
                MRGSAdvertisingUtils.getSuitableImagePath(
                        campaign,
                        MRGSDevice.getInstance().getApplicationWidth(),
                        MRGSDevice.getInstance().getApplicationHeight());

        final String imageFileName =
                MRGSAdvertisingUtils.getImageFileName(
                        campaign,
                        MRGSDevice.getInstance());

        final File campaignDirectory = MRGSAdvertisingUtils.getCampaignDir(campaignsDir, campaign);
        campaignDirectory.mkdirs();

        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        if (imageFileName != null) {
            final File to = new File(campaignDirectory, imageFileName);
            final boolean isCheckHashDisabled = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(imageUrlAndHash.first, to, imageUrlAndHash.second, isCheckHashDisabled));
        }

        final FileLoader.LoadingTask task = new FileLoader.LoadingTask(
                campaign.getId(),
                jobs,
                this
        );

        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor(), new Void[0]);
    }

    private void loadPlayableCampaign(File campaignsDir, MRGSAdvertisingCampaign campaign) {
        MRGSLog.function();

        final String playableCompressedFileName =
                MRGSAdvertisingUtils.getPlayableCompressedFileName(
                        campaign);

        final File campaignDirectory = MRGSAdvertisingUtils.getCampaignDir(campaignsDir, campaign);
        campaignDirectory.mkdirs();

        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        if (playableCompressedFileName != null) {
            final String htmlUrl = campaign.getPlayableUrl();
            final String htmlHash = campaign.getPlayableHash();
            final File to = new File(campaignDirectory, playableCompressedFileName);
            final boolean isCheckHashDisabled = campaign.isCheckHashDisabled();
            jobs.add(new FileLoader.Job(htmlUrl, to, htmlHash, isCheckHashDisabled));
        }

        // A playable downloads its single zip through ZipLoadingTask, not through the plain
        // LoadingTask.
        final FileLoader.LoadingTask task = new FileLoader.ZipLoadingTask(
                campaign.getId(),
                jobs,
                this);

        _tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor(), new Void[0]);
    }

    @Override
    public void onContentLoaded(final String campaignId) {
        _contentLoaded = true;
        _tasks.remove(campaignId);
        _delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(final String campaignId, final FileLoader.LoadingStatus status) {
        // _contentLoaded is left as it is here; it is still false from the reset at the start of
        // loadCampaign.
        _tasks.remove(campaignId);
        _delegate.onContentLoadingFailed(status);
    }

    boolean isContentAvailable() {
        // True only after a success callback and while no other task is still pending.
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * Returns false when the campaign directory is missing. Each &= step turns the result false as
     * soon as one expected file is absent.
     */
    public boolean exists(File campaignsDir, MRGSAdvertisingCampaign campaign) {
        boolean succeeded = false;

        File dir = MRGSAdvertisingUtils.getCampaignDir(campaignsDir, campaign);
        if (dir.exists()) {
            // Every file that the campaign's type loads must be there (a playable loads its zip alone).
            succeeded = true;
            final String imageFileName = MRGSAdvertisingUtils.getImageFileName(
                    campaign, MRGSDevice.getInstance());
            if (imageFileName != null && campaign.getType() != MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                succeeded &= new File(dir, imageFileName).exists();
            }

            final String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            if (videoFileName != null) {
                succeeded &= new File(dir, videoFileName).exists();
            }

            final String playableCompressedFileName =
                    MRGSAdvertisingUtils.getPlayableCompressedFileName(campaign);
            if (playableCompressedFileName != null) {
                succeeded &= new File(dir, playableCompressedFileName).exists();
            }
        }
        return succeeded;
    }

    void removeContent(
            MRGSAdvertisingCampaign campaign,
            File campaignsDir) {
        final File campaignDir = MRGSAdvertisingUtils.getCampaignDir(campaignsDir, campaign);
        // Deletes the whole campaign directory. It does not remove a task that may still be
        // pending in _tasks.
        MRGSFileManager.deleteDirectory(campaignDir);
        _contentLoaded = false;
    }
}
