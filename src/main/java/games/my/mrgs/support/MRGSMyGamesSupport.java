/*
 * Public entry point of the support feature. It is a lazily created singleton whose two abstract
 * calls are implemented by MRGSMyGamesSupportImpl, so callers only ever see this type.
 */
package games.my.mrgs.support;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.internal.MRGSMyGamesSupportImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The game's support: how many answers of the support team the current user has not read yet,
 * and the support widget, a page of the support site shown over the game.
 */
public abstract class MRGSMyGamesSupport {

    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MRGSMyGamesSupport instance;

    public static MRGSMyGamesSupport getInstance() {
        // The first null check avoids taking the lock once the instance exists. The second check,
        // under the class lock, stops two threads from each creating an instance.
        if (instance == null) synchronized (MRGSMyGamesSupport.class) {
            if (instance == null) {
                instance = new MRGSMyGamesSupportImpl();
            }
        }
        return instance;
    }

    /**
     * Asks the SDK's server for the current user's unread answers. The callback gets, on the main
     * thread, their count and no error, or 0 and the error when the count could not be had.
     */
    public abstract void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback);

    /**
     * Opens the support widget over activity on the config's page. The callback gets, on the main
     * thread, null once the user closes the widget, or the error that kept it from opening or
     * loading.
     */
    public abstract void show(@Nullable Activity activity,
                              @NonNull MRGSMyGamesSupportWidgetConfig config,
                              @NonNull Consumer<MRGSError> callback);
}
