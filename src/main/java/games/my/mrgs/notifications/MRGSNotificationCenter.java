/*
 * Exposes the notification API as an abstract singleton. The implementation's constructor stores
 * itself in the static field, and getInstance returns the center stored last or throws while none
 * exists. All behavior lives in that implementation; this type only fixes the contract callers
 * use.
 */
package games.my.mrgs.notifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;

import java.util.List;

/**
 * Entry point of the notifications module: local notifications (schedule, remove, list), the
 * delegates and listeners for notifications, channels and channel groups, the per-type on/off
 * switches, and the post-notifications permission.
 * <p>
 * Notification types for the switches: 2 is local notifications, 3 is server (push) notifications.
 * <p>
 * The single implementation is the one the notifications module creates when the service starts;
 * creating it registers it here.
 */
public abstract class MRGSNotificationCenter {

    /**
     * Volatile so getInstance, which reads it without locking, sees a center stored on another
     * thread.
     */
    private static volatile MRGSNotificationCenter instance;

    /**
     * Registers the center being created as the one getInstance answers.
     */
    protected MRGSNotificationCenter() {
        // This runs before the subclass's own fields and constructor body are set up. Each new
        // center replaces the one stored before it.
        synchronized (MRGSNotificationCenter.class) {
            instance = this;
        }
    }

    /**
     * The notification center.
     *
     * @throws IllegalStateException when the notifications module has not started yet
     */
    @NonNull
    public static MRGSNotificationCenter getInstance() {
        // Read once into a local, so the null check and the return see the same value.
        final MRGSNotificationCenter center = instance;
        if (center == null) {
            throw new IllegalStateException("MRGSNotificationCenter is not initialized: the notifications module has not started");
        }
        return center;
    }

    /**
     * Resource name of the default small icon of notifications.
     */
    @Nullable
    public abstract String getPushIcon();

    /**
     * Resource name of the default large icon of notifications.
     */
    @Nullable
    public abstract String getPushLargeIcon();

    /**
     * The delegate told about local notifications.
     */
    public abstract MRGSPushNotificationDelegate getLocalDelegate();

    /**
     * Replaces the delegate that getLocalDelegate returns. Unlike the remote getter, the local
     * getter is not marked nullable.
     */
    public abstract void setLocalDelegate(MRGSPushNotificationDelegate delegate);

    /**
     * The delegate told about taps on grouped local notifications.
     */
    public abstract MRGSPushNotificationGroupDelegate getLocalGroupDelegate();

    public abstract void setLocalGroupDelegate(MRGSPushNotificationGroupDelegate groupDelegate);

    /**
     * The delegate told about server notifications.
     */
    @Nullable
    public abstract MRGSPushNotificationDelegate getRemoteDelegate();

    public abstract void setRemoteDelegate(MRGSPushNotificationDelegate delegate);

    /**
     * The listener deciding whether a notification is shown; null lets the center decide.
     */
    @Nullable
    public abstract OnShouldShowNotificationListener getOnShouldShowListener();

    public abstract void setOnShouldShowListener(@Nullable OnShouldShowNotificationListener onShouldShowListener);

    /**
     * Schedules the local notification for its date and keeps it (across restarts) until it is
     * shown or removed.
     */
    public abstract void addLocalPush(MRGSPushNotification notification);

    /**
     * Cancels and forgets every scheduled local notification with this id.
     */
    public abstract void removeLocalPush(int id);

    /**
     * The scheduled local notification with this id, or null.
     */
    @Nullable
    public abstract MRGSPushNotification getLocalPush(int id);

    /**
     * Every scheduled local notification, as MRGSPushNotification items.
     */
    public abstract MRGSList getAllLocalPushes();

    /**
     * Turns on notifications of the type (2 local, 3 server).
     */
    public abstract void enableNotifications(int type);

    /**
     * Turns off notifications of the type (2 local, 3 server).
     */
    public abstract void disableNotifications(int type);

    /**
     * Reports the switch that enableNotifications and disableNotifications set for the same type
     * code: 2 for local, 3 for server.
     */
    public abstract boolean isNotificationsEnabled(int type);

    /**
     * Whether the system lets the app post notifications.
     */
    public abstract boolean areNotificationsEnabled(@NonNull Context context);

    /**
     * The channel object carries the id, name, importance, description, group, lights, vibration
     * and sound to apply. The caller passes a Context on every channel and group call.
     */
    public abstract void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel);

    public abstract void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group);

    /**
     * Looks up by the id returned from MRGSNotificationChannel.getId.
     */
    public abstract boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    public abstract boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId);

    /**
     * Non-null by annotation, so an app with no channels gets an empty list.
     */
    @NonNull
    public abstract List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context);

    @NonNull
    public abstract List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context);

    /**
     * Deletes by the same ids that the exists checks take.
     */
    public abstract void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    public abstract void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId);

    /**
     * The listener told the result of notification permission requests.
     */
    @Nullable
    public abstract MRGSNotificationPermissionListener getNotificationPermissionListener();

    /**
     * Set this before calling requestNotificationsPermissions, because that call reports its
     * result only to this listener.
     */
    public abstract void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener notificationPermissionListener);

    /**
     * Whether the app may post notifications, and whether the app should point the user to the
     * system settings.
     */
    @NonNull
    public abstract MRGSNotificationSettings getNotificationSettings();

    /**
     * Asks the user for the post-notifications permission where the system needs it; the result
     * goes to the permission listener.
     */
    public abstract void requestNotificationsPermissions();
}
