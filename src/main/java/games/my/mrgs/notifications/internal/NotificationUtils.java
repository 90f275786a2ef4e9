/*
 * Builds the Intent that a scheduled local notification later delivers, copying an
 * MRGSPushNotification field by field into extras under NotificationHelper.MRGSNotification's
 * keys. Text fields that may be blank go through putIfSet. Map fields go through putIfNotEmpty as
 * JSON text, and icons go through orDefault, which falls back to the icons set on
 * MRGSNotificationCenter. The center is read when the intent is built and its values are copied
 * into the extras, so changing its default icons later leaves intents already built as they were.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.internal.NotificationHelper.MRGSNotification;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Helpers of local notifications.
 */
final class NotificationUtils {

    /**
     * Holds only static helpers; no instance is made.
     */
    private NotificationUtils() {
    }

    /**
     * The intent a local notification's alarm delivers to MRGSLocalNotificationReceiver: the
     * notification in the extras NotificationHelper reads. The intent has no action or data, so it
     * matches the one removeLocalPush cancels (same receiver, request code the id).
     * <p>
     * Icons go by resource name, the notification's own or else the center's default icons; the
     * custom view (raw layout id, images and texts per view id) goes under the raw-id keys;
     * channel fields are left out when not set, so the default channel is used.
     */
    @NonNull
    @SuppressWarnings("deprecation") // the raw-id keys are the ones for layouts given by resource id
    static Intent newLocalNotificationIntent(@NonNull Context context, @NonNull MRGSPushNotification notification) {
        // Intent matching ignores extras, so any field written below may change without affecting
        // which pending intent this one matches.
        final Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_ID_KEY, notification.getId());
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_GROUP_ID_KEY, notification.getGroupId());
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_TITLE_KEY, notification.getTitle());
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_MESSAGE_KEY, notification.getMessage());

        putIfSet(intent, MRGSNotification.MRGS_NOTIFICATION_CHANNEL_ID_KEY, notification.getChannelId());
        putIfSet(intent, MRGSNotification.MRGS_NOTIFICATION_CHANNEL_NAME_KEY, notification.getChannelName());
        putIfSet(intent, MRGSNotification.MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY, notification.getChannelGroupId());
        putIfSet(intent, MRGSNotification.MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY, notification.getChannelGroupName());
        // Visibility is an int and is always written, even when every channel field above was left
        // out.
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY, notification.getVisibility());

        final MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // Example: a notification with an empty icon and a center push icon set gets the center's
        // icon; if both are empty, the center's value is stored as it is, null included.
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_ICON_SMALL_KEY, orDefault(notification.getIcon(), center.getPushIcon()));
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_ICON_LARGE_KEY, orDefault(notification.getLargeIcon(), center.getPushLargeIcon()));

        // Sound and badge number are written as they are, without the blank check used for the
        // group texts.
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_SOUND_KEY, notification.getSound());
        putIfSet(intent, MRGSNotification.MRGS_NOTIFICATION_GROUP_TITLE_KEY, notification.getGroupTitle());
        putIfSet(intent, MRGSNotification.MRGS_NOTIFICATION_GROUP_MESSAGE_KEY, notification.getGroupMessage());
        intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_BADGE_KEY, notification.getBadgeNumber());

        // Zero is never a valid Android resource id, so it marks a notification without a custom
        // view; then neither its images nor its texts are written, even if set.
        if (notification.getCustomViewResId() != 0) {
            intent.putExtra(MRGSNotification.MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY, notification.getCustomViewResId());
            putIfNotEmpty(intent, MRGSNotification.MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY, notification.getCustomImages());
            putIfNotEmpty(intent, MRGSNotification.MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY, notification.getCustomTextStrings());
        }

        // Without a payload the key is absent from the intent.
        final MRGSMap payload = notification.getDeveloperPayload();
        if (payload != null) {
            intent.putExtra(MRGSNotification.MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, payload.asJsonString());
        }
        return intent;
    }

    /**
     * Writes the value only when MRGSStringUtils.isNotEmpty accepts it; otherwise the key stays
     * absent from the intent.
     */
    private static void putIfSet(@NonNull Intent intent, @NonNull String key, @Nullable String value) {
        if (MRGSStringUtils.isNotEmpty(value)) {
            intent.putExtra(key, value);
        }
    }

    /**
     * An empty map leaves the key out; a non-empty one is stored as the JSON text that
     * MRGSJson.stringWithMap gives.
     */
    private static void putIfNotEmpty(@NonNull Intent intent, @NonNull String key, @NonNull MRGSMap map) {
        if (!map.isEmpty()) {
            intent.putExtra(key, MRGSJson.stringWithMap(map));
        }
    }

    /**
     * Returns value when MRGSStringUtils.isNotEmpty accepts it, else defaultValue unchanged, which
     * may itself be null.
     */
    @Nullable
    private static String orDefault(@Nullable String value, @Nullable String defaultValue) {
        return MRGSStringUtils.isNotEmpty(value) ? value : defaultValue;
    }
}
