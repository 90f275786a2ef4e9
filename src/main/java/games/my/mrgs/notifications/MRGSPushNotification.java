/*
 * Holds one notification's data and turns it to and from a JSON object string. create(message, id,
 * date) starts a notification with default values, and the setters fill in the rest.
 * create(String) parses the JSON into an MRGSMap and reads each key leniently through number,
 * string and copyIds, so a missing or mistyped value falls back to that field's default. getJson
 * writes every field under the same KEY_ constants, so the two methods match only while they use
 * the same keys. The fire date is copied on the way in and on the way out, and the two custom view
 * maps are copied by their getters, so callers cannot change the stored values through a returned
 * object.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Date;

/**
 * A notification: a local one the game schedules (id, fire date, message and how it looks), or
 * the preview of one that is about to be shown. It is stored as a JSON string (getJson) and read
 * back with create(String).
 * <p>
 * The custom view fields address the layout by raw resource ids: the layout id, and per view id
 * the drawable shown in an ImageView or the text shown in a TextView.
 */
public class MRGSPushNotification {

    /**
     * "Not given": the notification keeps the system's default visibility.
     */
    private static final int DEFAULT_VISIBILITY = -1000;

    /**
     * These key strings are the stored format: renaming one makes create(String) miss that field
     * in JSON that was already stored, and the field falls back to its default.
     */
    private static final String KEY_ID = "id";
    /**
     * Fire time in milliseconds since the epoch, as Date.getTime() gives it.
     */
    private static final String KEY_DATE = "date";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ICON = "icon";
    private static final String KEY_LARGE_ICON = "largeIcon";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_BADGE_NUMBER = "badgeNumber";
    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_CHANNEL_NAME = "channelName";
    private static final String KEY_CHANNEL_GROUP_ID = "channelGroupId";
    private static final String KEY_CHANNEL_GROUP_NAME = "channelGroupName";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String KEY_GROUP_ID = "groupId";
    private static final String KEY_GROUP_TITLE = "groupTitle";
    private static final String KEY_GROUP_MESSAGE = "groupMessage";
    private static final String KEY_CUSTOM_VIEW_RES_ID = "customViewResId";
    private static final String KEY_CUSTOM_IMAGES = "customImages";
    private static final String KEY_CUSTOM_TEXT_STRINGS = "customTextStrings";

    private final int id;
    /**
     * This Date is never handed out. The constructor and getDate both copy it, so the fire time
     * cannot change after construction.
     */
    private final Date date;
    private final String message;
    /**
     * title and the icons start as empty strings, not null. create(String) reads a missing key
     * back as an empty string too, so the default looks the same after a round trip.
     */
    private String title = "";
    private String icon = "";
    private String largeIcon = "";
    @Nullable
    private String sound = null;
    private int badgeNumber = 0;
    @Nullable
    private String channelId = null;
    @Nullable
    private String channelName = null;
    @Nullable
    private String channelGroupId = null;
    @Nullable
    private String channelGroupName = null;
    /**
     * Keeps the -1000 marker until setVisibility is called. create(String) also falls back to it
     * when the key is missing or its value is not a number.
     */
    private int visibility = DEFAULT_VISIBILITY;
    @Nullable
    private MRGSMap developerPayload = null;
    /**
     * groupId, groupTitle and groupMessage are filled in only by create(String). No setter in this
     * class changes them.
     */
    private int groupId = 0;
    @Nullable
    private String groupTitle = null;
    @Nullable
    private String groupMessage = null;
    private int customViewResId = 0;
    /**
     * View id (decimal string) to drawable resource id (Integer).
     */
    private final MRGSMap customImages = new MRGSMap();
    /**
     * View id (decimal string) to the text shown in it.
     */
    private final MRGSMap customTextStrings = new MRGSMap();

    /**
     * The caller's Date is copied, so changing that object later does not move the fire time. A
     * null date throws at getTime.
     */
    private MRGSPushNotification(String message, int id, @NonNull Date date) {
        this.message = message;
        this.id = id;
        this.date = new Date(date.getTime());
    }

    /**
     * A notification with the given text and id, to fire at date; every other field keeps its
     * default (empty title and icons, no channel, no custom view).
     */
    @NonNull
    public static MRGSPushNotification create(String message, int id, @NonNull Date date) {
        return new MRGSPushNotification(message, id, date);
    }

    /**
     * Reads a notification written by getJson. Answers null when json is not a JSON object.
     * A missing id reads as 0 and a missing date as the epoch (a time already past).
     */
    @Nullable
    public static MRGSPushNotification create(String json) {
        // A parse failure shows up only as a null map. It is logged together with the whole input
        // string, and the caller gets null.
        final MRGSMap map = MRGSJson.mapWithString(json);
        if (map == null) {
            MRGSLog.error("MRGSPushNotification could not read notification from: " + json);
            return null;
        }
        // id and date go through number, so a numeric value or a decimal string both read. For
        // example "id":"42" gives 42 and "id":"x" gives 0. The (int) cast keeps only the low 32
        // bits of the long, so 4294967297 reads as 1.
        final MRGSPushNotification notification = new MRGSPushNotification(
                string(map, KEY_MESSAGE, null),
                (int) number(map, KEY_ID, 0),
                new Date(number(map, KEY_DATE, 0)));
        // Each fallback matches the field's initial value: "" for title and the icons, null for
        // the nullable fields. A missing key therefore leaves the field as create(message, id,
        // date) would. Any non-null value is read through toString, so a stored number 5 becomes
        // the title "5".
        notification.title = string(map, KEY_TITLE, "");
        notification.icon = string(map, KEY_ICON, "");
        notification.largeIcon = string(map, KEY_LARGE_ICON, "");
        notification.sound = string(map, KEY_SOUND, null);
        notification.badgeNumber = (int) number(map, KEY_BADGE_NUMBER, 0);
        notification.channelId = string(map, KEY_CHANNEL_ID, null);
        notification.channelName = string(map, KEY_CHANNEL_NAME, null);
        notification.channelGroupId = string(map, KEY_CHANNEL_GROUP_ID, null);
        notification.channelGroupName = string(map, KEY_CHANNEL_GROUP_NAME, null);
        notification.visibility = (int) number(map, KEY_VISIBILITY, DEFAULT_VISIBILITY);
        // The payload must already have been parsed into an MRGSMap. Any other value is dropped,
        // and the field is set to null.
        final Object payload = map.get(KEY_DEVELOPER_PAYLOAD);
        notification.developerPayload = payload instanceof MRGSMap ? (MRGSMap) payload : null;
        notification.groupId = (int) number(map, KEY_GROUP_ID, 0);
        notification.groupTitle = string(map, KEY_GROUP_TITLE, null);
        notification.groupMessage = string(map, KEY_GROUP_MESSAGE, null);
        notification.customViewResId = (int) number(map, KEY_CUSTOM_VIEW_RES_ID, 0);
        // These fill the final maps in place, because those fields cannot be reassigned. Images
        // keep only numeric values; text keeps any non-null value.
        copyIds(map.get(KEY_CUSTOM_IMAGES), notification.customImages, true);
        copyIds(map.get(KEY_CUSTOM_TEXT_STRINGS), notification.customTextStrings, false);
        return notification;
    }

    /**
     * The notification as a JSON object string; create(String) reads it back.
     */
    @NonNull
    public String getJson() {
        final MRGSMap map = new MRGSMap();
        map.put(KEY_ID, id);
        // The date is stored as epoch milliseconds, which create(String) turns back into a Date
        // through number and new Date(long).
        map.put(KEY_DATE, date.getTime());
        map.put(KEY_MESSAGE, message);
        map.put(KEY_TITLE, title);
        map.put(KEY_ICON, icon);
        map.put(KEY_LARGE_ICON, largeIcon);
        map.put(KEY_SOUND, sound);
        map.put(KEY_BADGE_NUMBER, badgeNumber);
        map.put(KEY_CHANNEL_ID, channelId);
        map.put(KEY_CHANNEL_NAME, channelName);
        map.put(KEY_CHANNEL_GROUP_ID, channelGroupId);
        map.put(KEY_CHANNEL_GROUP_NAME, channelGroupName);
        map.put(KEY_VISIBILITY, visibility);
        // The payload is written as a nested object. It comes back from create(String) only if the
        // parser produces an MRGSMap for it.
        map.put(KEY_DEVELOPER_PAYLOAD, developerPayload);
        map.put(KEY_GROUP_ID, groupId);
        map.put(KEY_GROUP_TITLE, groupTitle);
        map.put(KEY_GROUP_MESSAGE, groupMessage);
        map.put(KEY_CUSTOM_VIEW_RES_ID, customViewResId);
        // Both custom maps are written as nested objects keyed by the view id's decimal string,
        // which is the form copyIds reads back.
        map.put(KEY_CUSTOM_IMAGES, customImages);
        map.put(KEY_CUSTOM_TEXT_STRINGS, customTextStrings);
        return map.asJsonString();
    }

    public int getId() {
        return id;
    }

    /**
     * When the notification fires; a copy, so changing it does not change the notification.
     */
    @NonNull
    public Date getDate() {
        return new Date(date.getTime());
    }

    public String getMessage() {
        return message;
    }

    /**
     * Empty unless set; null only after setTitle(null).
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
    }

    /**
     * Resource name of the small icon (drawable or mipmap); empty unless set.
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(@Nullable String icon) {
        this.icon = icon;
    }

    /**
     * Resource name of the large icon (drawable or mipmap); empty unless set.
     */
    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(@Nullable String largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Name of a res/raw sound; null or "default" means the system sound.
     */
    @Nullable
    public String getSound() {
        return sound;
    }

    public void setSound(@Nullable String sound) {
        this.sound = sound;
    }

    /**
     * The number shown on the notification; 0 shows none.
     */
    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    /**
     * Null means the default channel.
     */
    @Nullable
    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(@Nullable String channelId) {
        this.channelId = channelId;
    }

    @Nullable
    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(@Nullable String channelName) {
        this.channelName = channelName;
    }

    @Nullable
    public String getChannelGroupId() {
        return channelGroupId;
    }

    public void setChannelGroupId(@Nullable String channelGroupId) {
        this.channelGroupId = channelGroupId;
    }

    @Nullable
    public String getChannelGroupName() {
        return channelGroupName;
    }

    public void setChannelGroupName(@Nullable String channelGroupName) {
        this.channelGroupName = channelGroupName;
    }

    /**
     * Lock-screen visibility (NotificationCompat.VISIBILITY_*), or -1000 when not given.
     */
    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * The game's own data, handed back to the delegates; null unless set.
     */
    @Nullable
    public MRGSMap getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(@Nullable MRGSMap developerPayload) {
        this.developerPayload = developerPayload;
    }

    /**
     * Notifications with the same non-zero group id are shown together; 0 is no group.
     */
    public int getGroupId() {
        return groupId;
    }

    @Nullable
    public String getGroupTitle() {
        return groupTitle;
    }

    @Nullable
    public String getGroupMessage() {
        return groupMessage;
    }

    /**
     * Layout resource id of the custom view; 0 means the standard notification view.
     */
    public int getCustomViewResId() {
        return customViewResId;
    }

    public void setCustomViewResId(int customViewResId) {
        this.customViewResId = customViewResId;
    }

    /**
     * Shows the drawable imageResId in the ImageView viewId of the custom view.
     */
    public void setCustomImage(int viewId, int imageResId) {
        // The key is the view id's decimal string, for example viewId 12 gives the key "12". A
        // later call with the same viewId replaces the earlier drawable.
        customImages.put(String.valueOf(viewId), imageResId);
    }

    /**
     * View id (decimal string) to drawable resource id (Integer); a copy.
     */
    @NonNull
    public MRGSMap getCustomImages() {
        // Returning a copy means entries a caller adds or removes do not reach this notification.
        // Only setCustomImage changes the stored map.
        final MRGSMap copy = new MRGSMap();
        copy.putAll(customImages);
        return copy;
    }

    /**
     * Shows text in the TextView viewId of the custom view; a null text clears an earlier one.
     */
    public void setCustomTextString(int viewId, @Nullable String text) {
        // Removing instead of storing null keeps the map free of null values. copyIds would skip a
        // null value on read anyway.
        if (text == null) {
            customTextStrings.remove(String.valueOf(viewId));
        } else {
            customTextStrings.put(String.valueOf(viewId), text);
        }
    }

    /**
     * View id (decimal string) to text (String); a copy.
     */
    @NonNull
    public MRGSMap getCustomTextStrings() {
        final MRGSMap copy = new MRGSMap();
        copy.putAll(customTextStrings);
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds the full JSON on each call, so it costs as much as getJson.
        return "MRGSPushNotification" + getJson();
    }

    /**
     * A Number is truncated by longValue, so 3.7 gives 3. A String is parsed with Long.parseLong,
     * so "12" gives 12, while "12.5" or "abc" give defaultValue. Any other value, or null, also
     * gives defaultValue.
     */
    private static long number(MRGSMap map, String key, long defaultValue) {
        final Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Only a null value gives defaultValue. Everything else becomes its toString text, for example
     * the number 7 becomes "7".
     */
    private static String string(MRGSMap map, String key, String defaultValue) {
        final Object value = map.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    /**
     * Copies view-id entries from a parsed JSON object; image values must be numbers (kept as
     * Integer), text values are kept as strings.
     */
    private static void copyIds(Object source, MRGSMap target, boolean integerValues) {
        // A missing key or a non-object value leaves the target map as it is.
        if (!(source instanceof MRGSMap)) {
            return;
        }
        for (java.util.Map.Entry<Object, Object> entry : ((MRGSMap) source).entrySet()) {
            final Object value = entry.getValue();
            if (integerValues) {
                if (value instanceof Number) {
                    // The key goes through String.valueOf, so it matches the form setCustomImage
                    // writes. intValue truncates a fractional value, for example 5.9 gives 5.
                    target.put(String.valueOf(entry.getKey()), ((Number) value).intValue());
                }
            } else if (value != null) {
                target.put(String.valueOf(entry.getKey()), value.toString());
            }
        }
    }
}
