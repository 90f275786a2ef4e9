/*
 * Downloads and reads the showcase title logo. It is stored as file logo_title in subfolder 0 of
 * the ads cache directory. loadTitleImageFile runs a one-job FileLoader task on its own
 * single-thread executor and only logs the outcome. getTitleImage decodes whatever file is
 * currently on disk.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TitleManager {

    private static final String LOGO_CAMPAIGN_ID = "0";
    private static final String LOGO_FILE_NAME = "logo_title";

    private final String titleUrl;
    private final Executor executor;

    public TitleManager(String titleUrl) {
        this.titleUrl = titleUrl;
        executor = Executors.newSingleThreadExecutor();
    }

    public Bitmap getTitleImage() {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(getTitleFile().getAbsolutePath());
    }

    public void loadTitleImageFile() {

        // The query carries the app id, the locale from getLanguage and the title width from
        // AdsImageUtils.
        String url = titleUrl + "?appId=" + MRGSApplication.getInstance().getAppId() +
                "&locale=" + getLanguage() + "&size=" + AdsImageUtils.getTitleImageWidth();

        MRGSLog.d("Title Load by url: " + url);

        List<FileLoader.Job> jobs = new ArrayList<>();
        // The expected hash is the MD5 of the current local file, or empty when no file exists. In
        // that case a download passes verification only when the response carries an MD5 ETag.
        jobs.add(new FileLoader.Job(url, getTitleFile(), getTitleHash()));
        new FileLoader.LoadingTask(LOGO_CAMPAIGN_ID, jobs, titleFileLoadingDelegate).executeOnExecutor(executor);
    }

    private final FileLoader.FileLoadingDelegate titleFileLoadingDelegate = new FileLoader.FileLoadingDelegate() {
        @Override
        public void onContentLoaded(String campaignId) {
            MRGSLog.d("Showcase title image file loading successful");
        }

        @Override
        public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus cause) {
            MRGSLog.d("Showcase title image file loading failed with status: " + cause);
        }
    };

    /**
     * Creates the folder on every call, so the returned path always has an existing parent.
     */
    private File getTitleFile() {
        File folder = new File(AdsImageUtils.getCacheDir(MRGService.getAppContext()), LOGO_CAMPAIGN_ID);
        folder.mkdirs();
        return new File(folder, LOGO_FILE_NAME);
    }

    private String getTitleHash() {
        String imagePath = getTitleFile().getAbsolutePath();
        return (!MRGSFileManager.existFile(imagePath)) ? "" : MRGS.md5File(imagePath);
    }

    private String getLanguage() {
        // Only "ru" is passed through; every other device language is sent as "en".
        return MRGSDevice.getInstance().getLanguage().equals("ru") ? MRGSDevice.getInstance().getLanguage() : "en";
    }
}
