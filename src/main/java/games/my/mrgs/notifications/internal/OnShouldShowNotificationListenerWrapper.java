/*
 * Keeps one replaceable reference to the game's OnShouldShowNotificationListener, read through
 * getBase and replaced through setBase; null means no listener is set.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;

/**
 * Holds the game's listener deciding whether a notification is shown. One holder serves every
 * notification center of the process, so a listener set on a center outlives it.
 */
public final class OnShouldShowNotificationListenerWrapper {

    /**
     * Volatile, so a listener set on one thread is seen by a read on any other thread without
     * locking.
     */
    @Nullable
    private volatile OnShouldShowNotificationListener base;

    /**
     * The listener set, or null when the center decides by itself.
     */
    @Nullable
    public OnShouldShowNotificationListener getBase() {
        return base;
    }

    public void setBase(@Nullable OnShouldShowNotificationListener base) {
        this.base = base;
    }
}
