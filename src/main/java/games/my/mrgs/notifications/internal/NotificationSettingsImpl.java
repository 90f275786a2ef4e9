/*
 * Immutable value object that NotificationCenterDefault hands out as the answer to a settings
 * query.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

/**
 * The settings the notification center answers: a snapshot taken when they were asked for.
 */
final class NotificationSettingsImpl implements MRGSNotificationSettings {

    /**
     * Both fields are final and set once, so the snapshot does not follow later permission
     * changes.
     */
    @NonNull
    private final AuthorizationStatus authorizationStatus;

    private final boolean showSettingsLink;

    NotificationSettingsImpl(@NonNull AuthorizationStatus authorizationStatus, boolean showSettingsLink) {
        this.authorizationStatus = authorizationStatus;
        this.showSettingsLink = showSettingsLink;
    }

    @NonNull
    @Override
    public AuthorizationStatus getAuthorizationStatus() {
        return authorizationStatus;
    }

    @Override
    public boolean shouldShowSettingsLink() {
        return showSettingsLink;
    }

    @NonNull
    @Override
    public String toString() {
        // Meant for logs; it prints both values under the interface's name.
        return "MRGSNotificationSettings{authorizationStatus=" + authorizationStatus
                + ", showSettingsLink=" + showSettingsLink + "}";
    }
}
