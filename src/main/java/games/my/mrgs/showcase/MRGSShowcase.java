/*
 * Public entry point of the showcase: an abstract API for showing the ad slider, hearing about new
 * content and about the slider closing, and clearing loaded data. getInstance lazily builds the
 * single MRGSShowcaseImpl with the application context from MRGService. The volatile field plus
 * the second null check inside the synchronized block keep concurrent first calls from creating
 * two instances.
 */
package games.my.mrgs.showcase;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * Метод запроса показа рекламы в слайдере
 */
public abstract class MRGSShowcase {

    public final static String TAG = "MRGSShowcase";

    private static volatile MRGSShowcase instance = null;

    /**
     * Проверка на наличие нового контента
     */
    public interface OnNewContentListener {
        void onNewContent(int newContentCount);
    }

    /**
     * Уведомление о закрытии слайдера.
     */
    public interface OnShowListener {
        void onShowFinished();
    }

    public static MRGSShowcase getInstance() {
        if (instance == null) synchronized (MRGSShowcase.class) {
            if (instance == null) {
                instance = new MRGSShowcaseImpl(MRGService.getAppContext());
            }
        }

        return instance;
    }

    public abstract void showContent();

    public abstract void setNewContentListener(OnNewContentListener listener);

    public abstract void setShowListener(OnShowListener listener);

    public abstract boolean canShowContent();

    public abstract void clearLoadedData();

    public abstract void clearCache();

}
