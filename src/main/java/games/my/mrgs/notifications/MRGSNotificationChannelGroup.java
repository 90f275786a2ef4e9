/*
 * Holds the id and user-visible name of a notification channel group as an immutable pair; both
 * are set once at construction.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * A group of notification channels as the system settings show it (Android 8.0 and later).
 */
public class MRGSNotificationChannelGroup {

    @NonNull
    private final String id;

    @NonNull
    private final String name;

    public MRGSNotificationChannelGroup(@NonNull String id, @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * The name the user sees in the system settings.
     */
    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSNotificationChannelGroup{id='" + id + "', name='" + name + "'}";
    }
}
