/*
 * A mutable holder that describes a channel, whether it is about to be created or has been read
 * back. The id, name and importance are fixed at construction. The other fields can be set
 * afterwards and stay null or false until then. It holds values only;
 * MRGSNotificationCenter.createNotificationChannel is what turns it into a system channel.
 */
package games.my.mrgs.notifications;

import android.app.NotificationManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A notification channel (Android 8.0 and later): its id, the name and description the user sees,
 * its importance, the group it belongs to, and whether it shows lights, vibrates and which sound
 * it plays. Lights and vibration are off unless enabled, as for a system channel.
 */
public class MRGSNotificationChannel {

    /**
     * Non-null by annotation only; the constructors store what they are given without checking.
     */
    @NonNull
    private final String id;

    @NonNull
    private final String name;

    /**
     * Stored as given, so a value outside the NotificationManager constants is not caught here.
     */
    private final int importance;

    @Nullable
    private String description;

    @Nullable
    private String group;

    private boolean lights = false;

    private boolean vibration = false;

    @Nullable
    private String sound;

    /**
     * A channel of default importance (NotificationManager.IMPORTANCE_DEFAULT: shown everywhere,
     * makes noise, does not pop up).
     */
    public MRGSNotificationChannel(@NonNull String id, @NonNull String name) {
        this(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * @param importance one of NotificationManager.IMPORTANCE_*
     */
    public MRGSNotificationChannel(@NonNull String id, @NonNull String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * Id of the channel group, or null for none.
     */
    @Nullable
    public String getGroup() {
        return group;
    }

    public void setGroup(@Nullable String group) {
        this.group = group;
    }

    public boolean shouldShowLights() {
        return lights;
    }

    /**
     * The argument sets the flag in both directions, so enableLights(false) turns lights off
     * again.
     */
    public void enableLights(boolean lights) {
        this.lights = lights;
    }

    public boolean shouldVibrate() {
        return vibration;
    }

    /**
     * As with enableLights, passing false turns vibration off again.
     */
    public void enableVibration(boolean vibration) {
        this.vibration = vibration;
    }

    /**
     * Name of a res/raw sound (or, for a channel read from the system, its sound URI); null or
     * empty means the system default.
     */
    @Nullable
    public String getSound() {
        return sound;
    }

    public void setSound(@Nullable String sound) {
        this.sound = sound;
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields print as 'null' inside the quotes; for example, a fresh channel shows
        // description='null'.
        return "MRGSNotificationChannel{id='" + id + "', name='" + name + "', importance=" + importance
                + ", description='" + description + "', group='" + group + "', lights=" + lights
                + ", vibration=" + vibration + ", sound='" + sound + "'}";
    }
}
