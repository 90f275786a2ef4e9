/*
 * Read-only view of the notification permission state, as a status plus a hint for the UI.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

/**
 * What the app may do with notifications right now: whether the user allowed them, and whether
 * the app should lead the user to the system settings to change that.
 */
public interface MRGSNotificationSettings {

    /**
     * Whether the user allowed the app to post notifications.
     */
    enum AuthorizationStatus {
        /**
         * Not asked yet (Android 13 and later only).
         */
        NOT_DETERMINED,
        /**
         * The user (or the system settings) does not let the app post notifications.
         */
        DENIED,
        /**
         * The app may post notifications.
         */
        AUTHORIZED
    }

    /**
     * Never null; on Android versions before 13 the status is only DENIED or AUTHORIZED, going by
     * the NOT_DETERMINED note.
     */
    @NonNull
    AuthorizationStatus getAuthorizationStatus();

    /**
     * True when the app should offer a link to the system notification settings.
     */
    boolean shouldShowSettingsLink();
}
