/*
 * Turns scheduled local-notification intents and incoming push data maps into Android
 * notifications and posts them. makeLocal and makeRemote check the notification center's settings
 * and the shape of the input, then return a subclass of MRGSNotification. Its constructor copies
 * the input into the shared protected fields: title, message, channel, icons, sound, visibility
 * and badge. show() informs a delegate, asks canShowNotification, creates the channel group and
 * channel, and builds through createNotification, which calls back into the subclass for
 * contentIntent and customContentView. Local notifications can also be merged into one group
 * summary tracked by MRGSPushNotificationGrouping, which show() and the counter code share.
 */
package games.my.mrgs.notifications.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSResources;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point for the library's notification building; the restriction annotation limits its use
 * to the library group. Both factories return null instead of throwing when a notification kind is
 * disabled or its input is malformed, so callers must null-check before calling show().
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * Returns null when the notification center reports this kind disabled, otherwise a
     * LocalNotification. Most extras are copied into fields in the constructor, but the
     * custom-view extras are read later from the kept intent, when the notification is built.
     */
    static MRGSNotification makeLocal(
            @NonNull final Context context, @NonNull final Intent data)
    {
        final MRGSNotification notification;
        if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(2)) {
            MRGSLog.d(TAG + " local notifications are disabled");
            notification = null;
        } else {
            notification = new LocalNotification(context, data);
        }
        return notification;
    }

    public static @Nullable
    MRGSNotification makeRemote(
            @NonNull final Context context, @NonNull final Map<String, String> data)
    {
        final MRGSNotification notification;
        if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(3)) {
            MRGSLog.d(TAG + " push notifications are disabled");
            notification = null;
        } else {
            final Set<String> keyset = data.keySet();
            MRGSLog.d(TAG + " keyset is: " + keyset);

            final String aps = data.get(RemoteNotification.APS_KEY);
            if (null == aps) {
                MRGSLog.d(String.format(TAG + " Receive push notification with wrong format: %s. Skip it.", data));
                notification = null;
            } else {
                final MRGSMap apsMap = MRGSJson.mapWithString(aps);
                if (null == apsMap) {
                    MRGSLog.d(TAG + " Map with string " + aps + " returns null. Skip it.");
                    notification = null;
                } else {
                    notification = new RemoteNotification(context, data);
                }
            }
        }
        return notification;
    }

    /**
     * Notification built from an intent's extras. It accepts legacy integer resource ids alongside
     * newer resource names, and notifications sharing a group id can be merged into one summary.
     */
    private static class LocalNotification extends MRGSNotification {

        private static final String TAG = "LocalNotification";

        /**
         * Extra key under which deleteIntent passes the group id to the delete receiver.
         */
        private static final String EXTRA_GROUP_ID = "group_id";

        /**
         * Boolean extra set to true on the click intent so the click handler can tell local
         * notifications apart; the remote click intent never carries it.
         */
        private static final String MRGS_NOTIFICATION_IS_LOCAL = "MRGSNotificationIsLocal";

        /**
         * Added to the notification id to form the content intent request code.
         */
        private static final int REQUEST_CODE_BASE = 1000;

        /**
         * Kept for the whole lifetime because customContentView reads the custom layout extras
         * from it at build time, not in analiseData.
         */
        private final Intent data;
        /**
         * Group id, 0 when the extra is absent; it keys the grouping store and is also the delete
         * intent's request code.
         */
        private int notificationGroupId = 0;
        private String groupTitle;
        private String groupMessage;
        private String developerPayloadJson;
        /**
         * Never null after analiseData: an empty map stands in when there is no payload or it
         * can't be parsed.
         */
        private MRGSMap developerPayload;
        /**
         * Resource id of a view in the custom layout that displays the group's message count. When
         * it is 0, withCountsByIds does nothing and createGroupNotification builds an inbox
         * summary instead of a regular notification.
         */
        private int customGroupCounterId = 0;

        /**
         * Lights and vibration are turned off before analiseData runs, and nothing later turns
         * them on for local notifications. Channels created from here therefore get both off, and
         * the builder never adds DEFAULT_VIBRATE.
         */
        private LocalNotification(Context context, Intent data) {
            super(context);
            this.data = data;
            enableLights = false;
            shouldVibrate = false;
            analiseData();
        }

        /**
         * Copies the extras into fields. Channel fields are overwritten only when their extra is
         * non-null, so the base-class defaults survive otherwise. Missing int extras fall back to
         * 0, and visibility falls back to DEFAULT_VISIBILITY.
         */
        private void analiseData() {
            notificationId = data.getIntExtra(MRGS_NOTIFICATION_ID_KEY, 0);
            notificationGroupId = data.getIntExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, 0);
            title = data.getStringExtra(MRGS_NOTIFICATION_TITLE_KEY);
            message = data.getStringExtra(MRGS_NOTIFICATION_MESSAGE_KEY);

            final String channelId = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_ID_KEY);
            if (null != channelId) {
                this.channelId = channelId;
            }

            final String channelName = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_NAME_KEY);
            if (null != channelName) {
                this.channelName = channelName;
            }

            final String channelGroupId = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY);
            if (null != channelGroupId) {
                this.channelGroupId = channelGroupId;
            }

            final String channelGroupName = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY);
            if (null != channelGroupName) {
                this.channelGroupName = channelGroupName;
            }

            visibility = data.getIntExtra(MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY, DEFAULT_VISIBILITY);

            // The name-based key wins when present, and its name is resolved as a drawable or
            // mipmap. If that key is present but empty, smallIcon stays 0 and the legacy integer
            // extra is not read. The legacy raw resource id is used only when the new key is
            // absent.
            if (data.hasExtra(MRGS_NOTIFICATION_ICON_SMALL_KEY)) {
                final String smallIconName = data.getStringExtra(MRGS_NOTIFICATION_ICON_SMALL_KEY);
                if (MRGSStringUtils.isNotEmpty(smallIconName)) {
                    smallIcon = ResourcesUtils.getDrawableOrMipmapId(context, smallIconName);
                }
            } else {
                smallIcon = data.getIntExtra(MRGS_OLD_NOTIFICATION_SMALL_ICON_KEY, 0);
            }

            // The large icon follows the same rule as the small icon: a name under the new key,
            // otherwise a raw id under the legacy key.
            if (data.hasExtra(MRGS_NOTIFICATION_ICON_LARGE_KEY)) {
                final String largeIconName = data.getStringExtra(MRGS_NOTIFICATION_ICON_LARGE_KEY);
                if (MRGSStringUtils.isNotEmpty(largeIconName)) {
                    largeIcon = ResourcesUtils.getDrawableOrMipmapId(context, largeIconName);
                }
            } else {
                largeIcon = data.getIntExtra(MRGS_OLD_NOTIFICATION_LARGE_ICON_KEY, 0);
            }

            sound = data.getStringExtra(MRGS_NOTIFICATION_SOUND_KEY);
            groupTitle = data.getStringExtra(MRGS_NOTIFICATION_GROUP_TITLE_KEY);
            groupMessage = data.getStringExtra(MRGS_NOTIFICATION_GROUP_MESSAGE_KEY);
            badge = data.getIntExtra(MRGS_NOTIFICATION_BADGE_KEY, 0);

            // The counter view follows the same new-key-then-legacy rule: a name is resolved
            // through getViewId, while a legacy value is already a view id.
            if (data.hasExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY)) {
                final String counterName = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY);
                if (MRGSStringUtils.isNotEmpty(counterName)) {
                    customGroupCounterId = ResourcesUtils.getViewId(context, counterName);
                }
            } else {
                customGroupCounterId = data.getIntExtra(MRGS_OLD_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY, 0);
            }

            // The raw JSON is kept so the click intent can forward it unchanged. The parsed map is
            // used for delegates, grouping and the preview.
            developerPayloadJson = data.getStringExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY);
            MRGSMap developerPayload = null;
            if (developerPayloadJson != null) {
                developerPayload = MRGSJson.mapWithString(developerPayloadJson);
            }
            this.developerPayload = (developerPayload == null) ? new MRGSMap() : developerPayload;
        }

        /**
         * Order matters here. The delegate is informed first, even when the notification is then
         * suppressed. The group and channel are created before posting, so the channelId handed to
         * the builder exists. Any throwable is logged rather than propagated, and removeLocalPush
         * runs after the try in every case: shown, suppressed or failed.
         */
        @Override
        public void show() {
            try {
                callDelegate();
                if (!canShowNotification(false)) {
                    MRGSLog.d(TAG + " App is active. Local push will not be shown.");
                } else {
                    createChannelGroupIfNeeded();
                    createChannelIfNeeded();

                    // The message is stored in the grouping before visibility is checked and
                    // before any view is built. As a result, the summary lines and the custom
                    // counter already include this notification.
                    final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
                    grouping.add(notificationGroupId, notificationId, developerPayload, message);

                    // For a visible group, one summary is posted under the id the grouping returns
                    // for that group, so a later post with that id replaces it. Otherwise the
                    // single notification is posted under its own id.
                    if (grouping.isGroupVisible(notificationGroupId)) {
                        final Notification group = createGroupNotification();
                        // Both paths attach the same group-keyed delete intent, so dismissing
                        // either one reports the group id to the delete receiver.
                        group.deleteIntent = deleteIntent();
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(grouping.getNotificationId(notificationGroupId), group);
                    } else {
                        final Notification notification = createNotification();
                        notification.deleteIntent = deleteIntent();
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.notify(notificationId, notification);
                    }

                    // Reached only on the path where a notification was actually posted;
                    // suppressed notifications record no metric.
                    MRGSMetrics.addMetric(-6, 1, 0, notificationId);
                    MRGSLog.d(TAG + " showNotification");
                }
            } catch (Throwable throwable) {
                MRGSLog.error(throwable);
            }
            MRGSNotificationCenter.getInstance().removeLocalPush(notificationId);
        }

        /**
         * The click opens the handler activity with the notification's fields as extras. CLEAR_TOP
         * with SINGLE_TOP lets an existing top instance receive the intent instead of stacking a
         * new one. The request code is offset by REQUEST_CODE_BASE, so id 7 gives 1007. With
         * FLAG_UPDATE_CURRENT, a pending intent with the same request code has its extras
         * replaced. FLAG_IMMUTABLE is added only from API 23, where the flag exists.
         */
        @Override
        protected PendingIntent contentIntent() {
            Intent notificationIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            notificationIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            notificationIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            notificationIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            notificationIntent.putExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, notificationGroupId);
            notificationIntent.putExtra(MRGS_NOTIFICATION_IS_LOCAL, true);
            if (developerPayloadJson != null) {
                notificationIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int requestCode = REQUEST_CODE_BASE + notificationId;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getActivity(context, requestCode, notificationIntent, flags);
        }

        /**
         * The name-based view extra takes precedence, and the legacy integer form is used only
         * when the new key is absent. A null result makes createNotificationBuilder keep the
         * standard system layout.
         */
        @Override
        protected RemoteViews customContentView() {
            RemoteViews remoteViews = null;
            if (data.hasExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY)) {
                remoteViews = customContentViewByNames();
            } else if (data.hasExtra(MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY)) {
                remoteViews = customContentViewByIds();
            }
            return remoteViews;
        }

        /**
         * The extra names a layout; an empty name or an unknown layout returns null. Images,
         * resource-string texts and literal strings are applied in that order, so when two maps
         * target the same view the literal string set last is what shows. The group counter is
         * applied after them.
         */
        @Nullable
        private RemoteViews customContentViewByNames() {
            RemoteViews remoteViews = null;
            String viewId = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY);
            if (MRGSStringUtils.isNotEmpty(viewId)) {
                int contentViewId = ResourcesUtils.getLayoutId(context, viewId);
                if (contentViewId != 0) {
                    remoteViews = new RemoteViews(context.getPackageName(), contentViewId);
                    withImagesByNames(remoteViews);
                    withTextsByNames(remoteViews);
                    withStringsByNames(remoteViews);
                    withCountsByIds(remoteViews);
                }
            }
            return remoteViews;
        }

        /**
         * The extra is a JSON object mapping view names to drawable names, for example
         * {"icon_view":"reward"}. An entry whose view or drawable doesn't resolve is skipped on
         * its own, and the loop carries on with the rest. Keys and values are cast to String, so
         * other JSON types throw ClassCastException, which show's catch-all logs.
         */
        private void withImagesByNames(@NonNull RemoteViews remoteViews) {
            String customImages = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (MRGSStringUtils.isNotEmpty(customImages)) {
                MRGSMap jsonMap = MRGSJson.mapWithString(customImages);
                if (jsonMap != null) {
                    if (!jsonMap.isEmpty()) {
                        for (Map.Entry<Object, Object> entry : jsonMap.entrySet()) {
                            String customImageId = (String) entry.getKey();
                            int viewId = ResourcesUtils.getViewId(context, customImageId);
                            if (viewId == 0) continue;

                            String imageName = (String) entry.getValue();
                            int imageId = ResourcesUtils.getDrawableId(context, imageName);
                            if (imageId == 0) continue;

                            remoteViews.setImageViewResource(viewId, imageId);
                        }
                    }
                }
            }
        }

        /**
         * Values name string resources rather than literal text; they are resolved with
         * context.getString, so the text follows the current configuration's locale.
         */
        private void withTextsByNames(@NonNull RemoteViews remoteViews) {
            String customTexts = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (MRGSStringUtils.isNotEmpty(customTexts)) {
                MRGSMap jsonMap = MRGSJson.mapWithString(customTexts);
                if (jsonMap != null) {
                    if (!jsonMap.isEmpty()) {
                        for (Map.Entry<Object, Object> entry : jsonMap.entrySet()) {
                            String customTextId = (String) entry.getKey();
                            int viewId = ResourcesUtils.getViewId(context, customTextId);
                            if (viewId == 0) return;

                            String stringName = (String) entry.getValue();
                            int stringId = ResourcesUtils.getStringId(context, stringName);
                            if (stringId == 0) return;

                            remoteViews.setTextViewText(viewId, context.getString(stringId));
                        }
                    }
                }
            }
        }

        /**
         * Values are literal text placed as-is. No placeholder substitution happens here, unlike
         * the remote withTexts.
         */
        private void withStringsByNames(@NonNull RemoteViews remoteViews) {
            String customTextStrings = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (MRGSStringUtils.isNotEmpty(customTextStrings)) {
                MRGSMap jsonMap = MRGSJson.mapWithString(customTextStrings);
                if (jsonMap != null) {
                    if (!jsonMap.isEmpty()) {
                        for (Map.Entry<Object, Object> entry : jsonMap.entrySet()) {
                            String customStringId = (String) entry.getKey();
                            int viewId = ResourcesUtils.getViewId(context, customStringId);
                            if (viewId == 0) return;

                            String text = (String) entry.getValue();
                            remoteViews.setTextViewText(viewId, text);
                        }
                    }
                }
            }
        }

        /**
         * Legacy path: the extra holds a raw layout resource id, with 0 meaning none.
         * Literal-string texts are handled inside withTextsByIds here rather than in a separate
         * step.
         */
        @Nullable
        @Deprecated
        private RemoteViews customContentViewByIds() {
            RemoteViews remoteViews = null;
            int contentViewId = data.getIntExtra(MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY, 0);
            if (contentViewId != 0) {
                remoteViews = new RemoteViews(context.getPackageName(), contentViewId);
                withImagesByIds(remoteViews);
                withTextsByIds(remoteViews);
                withCountsByIds(remoteViews);
            }
            return remoteViews;
        }

        /**
         * Legacy map in which keys are decimal view ids stored as strings and values are Integer
         * drawable ids. A non-numeric key throws NumberFormatException from Integer.parseInt, and
         * a non-Integer value fails the cast; show's catch-all logs both.
         */
        @Deprecated
        private void withImagesByIds(@NonNull RemoteViews remoteViews) {
            String customImages = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (!TextUtils.isEmpty(customImages)) {
                MRGSMap jsonMap = MRGSJson.mapWithString(customImages);
                for (Map.Entry<Object, Object> entry : jsonMap.entrySet()) {
                    String customImageId = (String) entry.getKey();
                    int imageId = (int) entry.getValue();
                    remoteViews.setImageViewResource(Integer.parseInt(customImageId), imageId);
                }
            }
        }

        /**
         * Applies two legacy maps in turn: string resource ids looked up through
         * Resources.getString, then literal strings. A view named in both maps ends up with the
         * literal text, because it is set second.
         */
        @Deprecated
        private void withTextsByIds(@NonNull RemoteViews remoteViews) {
            String customTexts = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (!TextUtils.isEmpty(customTexts)) {
                MRGSMap jsonMap = MRGSJson.mapWithString(customTexts);
                for (Map.Entry<Object, Object> entry : jsonMap.entrySet()) {
                    String customStringId = (String) entry.getKey();
                    int stringId = (int) entry.getValue();
                    CharSequence text = context.getResources().getString(stringId);
                    remoteViews.setTextViewText(Integer.parseInt(customStringId), text);
                }
            }
            String customTextStrings = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (!TextUtils.isEmpty(customTextStrings)) {
                MRGSMap jsonMap = MRGSJson.mapWithString(customTextStrings);
                for (Map.Entry<Object, Object> entry : jsonMap.entrySet()) {
                    String customStringId = (String) entry.getKey();
                    String text = (String) entry.getValue();
                    remoteViews.setTextViewText(Integer.parseInt(customStringId), text);
                }
            }
        }

        /**
         * Acts only when a counter view id is set. With more than one stored group message the
         * count is shown: three messages display "3". With one message, or none, the counter view
         * is hidden. Because show stores the current message first, the count includes this
         * notification.
         */
        private void withCountsByIds(@NonNull RemoteViews remoteViews) {
            if (customGroupCounterId != 0) {
                MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
                List<String> groupMessages = grouping.getGroupMessages(notificationGroupId);
                if (groupMessages.size() > 1) {
                    remoteViews.setTextViewText(customGroupCounterId, String.valueOf(groupMessages.size()));
                    remoteViews.setViewVisibility(customGroupCounterId, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(customGroupCounterId, View.GONE);
                }
            }
        }

        /**
         * Uses the local delegate held by the notification center and passes true as the last
         * argument, whereas the remote version passes false. developerPayload is never null at
         * this point.
         */
        @Override
        protected void callDelegate() {
            final MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = notificationCenter.getLocalDelegate();
            if (delegate != null) {
                delegate.receivedNotification(notificationId, title, message, developerPayload, true);
            }
        }

        /**
         * Snapshot handed to OnShouldShowNotificationListener, built on each canShowNotification
         * call while a listener is set. Icon ids are turned back into resource entry names, and
         * the date is the current time.
         */
        @Override
        @NonNull
        protected MRGSPushNotification createPushNotificationPreview() {
            final MRGSPushNotification notification = MRGSPushNotification.create(message, notificationId, new Date());
            notification.setTitle(title);
            notification.setIcon(ResourcesUtils.getResourceEntryName(context, smallIcon));
            notification.setLargeIcon(ResourcesUtils.getResourceEntryName(context, largeIcon));
            notification.setChannelId(channelId);
            notification.setChannelName(channelName);
            notification.setChannelGroupId(channelGroupId);
            notification.setChannelGroupName(channelGroupName);
            notification.setBadgeNumber(badge);
            notification.setSound(sound);
            notification.setVisibility(visibility);
            notification.setDeveloperPayload(developerPayload);
            return notification;
        }

        /**
         * With a custom counter view, the count already lives in the custom layout, so a regular
         * notification is built instead of an inbox summary. Otherwise an InboxStyle summary uses
         * groupTitle and groupMessage and lists stored messages. The test lineCount <= 5 admits
         * the first six lines and counts the rest into the summary text: nine messages show six
         * lines and "+3 more".
         */
        private Notification createGroupNotification() {

            if (customGroupCounterId != 0) {
                return createNotification();
            }

            final NotificationCompat.Builder builder = createNotificationBuilder(groupTitle, groupMessage);
            final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);

            int lineCount = 0;
            int lastLines = lineCount;
            final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
            final List<String> groupMessages = grouping.getGroupMessages(notificationGroupId);
            for (String line : groupMessages) {
                if (lineCount <= 5) {
                    style.addLine(line);
                } else {
                    lastLines++;
                }
                lineCount++;
            }
            if (lastLines > 0) {
                style.setSummaryText("+" + lastLines + " more");
            }
            Notification group = style.build();
            group.flags |= Notification.FLAG_AUTO_CANCEL;
            return group;
        }

        /**
         * Broadcast to the delete receiver carrying the group id. The group id is also the request
         * code, and FLAG_CANCEL_CURRENT discards any earlier pending intent with that code, so all
         * notifications in one group share a single live delete intent. Notifications without a
         * group all use request code 0.
         */
        private PendingIntent deleteIntent() {
            final Intent intent = new Intent(context, MRGSDeleteNotificationReceiver.class);
            intent.putExtra(EXTRA_GROUP_ID, notificationGroupId);
            int flags;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags =  PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_CANCEL_CURRENT;
            }
            return PendingIntent.getBroadcast(context, notificationGroupId, intent, flags);
        }
    }

    /**
     * Notification built from a push data map. aps holds JSON with the display fields, ref holds
     * the numeric id, and the optional params holds JSON with icons, vibration, visibility, style,
     * custom and expandable layouts and the developer payload.
     */
    private static class RemoteNotification extends MRGSNotification {

        private static final String APS_KEY = "aps";
        private static final String APS_MESSAGE_KEY = "alert";
        private static final String APS_TITLE_KEY = "title";
        private static final String APS_CHANNEL_ID_KEY = "channelid";
        private static final String APS_CHANNEL_NAME_KEY = "channelname";
        private static final String APS_CHANNEL_GROUP_ID_KEY = "channelgroupid";
        private static final String APS_CHANNEL_GROUP_NAME_KEY = "channelgroupname";
        private static final String APS_BADGE_KEY = "badge";
        private static final String APS_SOUND_KEY = "sound";
        /**
         * Must be a decimal integer; it becomes the notification id, which is used as the posting
         * id and as the click intent's request code.
         */
        private static final String NOTIFICATION_ID_KEY = "ref";
        private static final String PARAMS_KEY = "params";
        private static final String PARAMS_LARGE_ICON_KEY = "largeIcon";
        private static final String PARAMS_SMALL_ICON_KEY = "icon";
        private static final String PARAMS_VIBRATE_KEY = "vibrate";
        private static final String PARAMS_VISIBILITY_KEY = "visibility";
        private static final String PARAMS_CUSTOM_NOTIFICATION_KEY = "custom_notification";
        private static final String PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY = "layout";
        private static final String PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY = "images";
        private static final String PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY = "texts";
        private static final String PARAMS_EXPANDABLE_NOTIFICATION_KEY = "expandable_notification";
        private static final String TYPE_DRAWABLE = "drawable";
        private static final String TYPE_MIPMAP = "mipmap";
        /**
         * A custom text value that equals one of these exactly is replaced by the push title or
         * message in withTexts.
         */
        private static final String TITLE_TEMPLATE = "$TITLE$";
        private static final String MESSAGE_TEMPLATE = "$MESSAGE$";

        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        /**
         * The raw params JSON doubles as the developer payload, so the whole params object,
         * including icon and layout keys, reaches the click intent, the delegate and the preview.
         */
        private String developerPayloadJson = null;
        private MRGSMap customNotification = null;

        /**
         * Order matters: the notification center's default icons are set first, then analiseData
         * overwrites them with anything the push carries.
         */
        RemoteNotification(@NonNull final Context context, @NonNull final Map<String, String> data) {
            super(context);
            enableLights = true;
            setUpDefaultsNotificationIcon();
            analiseData(data);
        }

        /**
         * Configured icon names are looked up as drawables first, then as mipmaps. A name found in
         * neither leaves the id at 0, and the builder then skips that icon.
         */
        private void setUpDefaultsNotificationIcon() {
            final Resources resources = context.getResources();
            final String pushIcon = MRGSNotificationCenter.getInstance().getPushIcon();
            smallIcon = resources.getIdentifier(pushIcon, TYPE_DRAWABLE, context.getPackageName());
            if (smallIcon == 0) {
                smallIcon = resources.getIdentifier(pushIcon, TYPE_MIPMAP, context.getPackageName());
            }
            final String pushLargeIcon = MRGSNotificationCenter.getInstance().getPushLargeIcon();
            largeIcon = resources.getIdentifier(pushLargeIcon, TYPE_DRAWABLE, context.getPackageName());
            if (largeIcon == 0) {
                largeIcon = resources.getIdentifier(pushLargeIcon, TYPE_MIPMAP, context.getPackageName());
            }
        }

        /**
         * aps is parsed a second time here; makeRemote has already checked that it parses. params
         * is optional: when it is absent, icons, vibration, visibility and style keep their
         * defaults.
         */
        private void analiseData(@NonNull final Map<String, String> data) {
            notificationId = Integer.parseInt(data.get(NOTIFICATION_ID_KEY));
            analiseAps(MRGSJson.mapWithString(data.get(APS_KEY)));
            String params = data.get(PARAMS_KEY);
            developerPayloadJson = params;
            if (params != null) {
                MRGSMap paramsMap = MRGSJson.mapWithString(params);
                analiseParams(paramsMap);
            }
        }

        /**
         * The title falls back to the application bundle name when it is missing, not a string, or
         * empty. Missing channel fields get the same literal defaults as the base-class fields.
         * Other non-null values are converted with toString, so a numeric alert becomes its text.
         * A badge that is not an Integer leaves the count at 0.
         */
        private void analiseAps(@NonNull final MRGSMap aps) {
            final Object title = aps.valueForKey(APS_TITLE_KEY);
            if (title instanceof String && !title.equals("")) {
                this.title = (String) title;
            } else {
                this.title = MRGSApplication.getInstance().getApplicationBundleName();
            }

            final Object message = aps.valueForKey(APS_MESSAGE_KEY);
            this.message = (message != null) ? message.toString() : null;

            final Object channelId = aps.valueForKey(APS_CHANNEL_ID_KEY);
            this.channelId = (channelId != null) ? channelId.toString() : "MRGS_DEFAULT_CHANNEL";

            final Object channelName = aps.valueForKey(APS_CHANNEL_NAME_KEY);
            this.channelName = (channelName != null) ? channelName.toString() : "Default";

            final Object channelGroupId = aps.valueForKey(APS_CHANNEL_GROUP_ID_KEY);
            this.channelGroupId = (channelGroupId != null) ? channelGroupId.toString() : "MRGS_DEFAULT_CHANNEL_GROUP";

            final Object channelGroupName = aps.valueForKey(APS_CHANNEL_GROUP_NAME_KEY);
            this.channelGroupName = (channelGroupName != null) ? channelGroupName.toString() : "Default";

            final Object badge = aps.valueForKey(APS_BADGE_KEY);
            if (badge instanceof Integer) {
                this.badge = (int) badge;
            }

            final Object sound = aps.valueForKey(APS_SOUND_KEY);
            this.sound = (sound != null) ? sound.toString() : null;
        }

        /**
         * Icon names here are resolved as drawables only, without the mipmap fallback used for
         * defaults. A name that isn't a drawable sets the id to 0, replacing the default icon from
         * setUpDefaultsNotificationIcon.
         */
        private void analiseParams(@Nullable final MRGSMap params) {
            if (params != null) {
                final Resources resources = context.getResources();

                final Object smallIcon = params.valueForKey(PARAMS_SMALL_ICON_KEY);
                if (smallIcon instanceof String && !smallIcon.equals("")) {
                    this.smallIcon = resources.getIdentifier((String) smallIcon, TYPE_DRAWABLE, context.getPackageName());
                }

                final Object largeIcon = params.valueForKey(PARAMS_LARGE_ICON_KEY);
                if (largeIcon instanceof String && !largeIcon.equals("")) {
                    this.largeIcon = resources.getIdentifier((String) largeIcon, TYPE_DRAWABLE, context.getPackageName());
                }

                // Each setting is applied only when its value has the expected type; otherwise the
                // earlier value stays.
                final Object shouldVibrate = params.valueForKey(PARAMS_VIBRATE_KEY);
                if (shouldVibrate instanceof Boolean) {
                    this.shouldVibrate = (Boolean) shouldVibrate;
                }

                final Object visibility = params.valueForKey(PARAMS_VISIBILITY_KEY);
                if (visibility instanceof Integer) {
                    this.visibility = (Integer) visibility;
                }

                // These are direct casts, so a non-object value under either key throws
                // ClassCastException from the constructor. A non-null expandable map switches
                // createNotification to the expandable builder.
                this.customNotification = (MRGSMap) params.get(PARAMS_CUSTOM_NOTIFICATION_KEY);
                this.expandableNotification = (MRGSMap) params.get(PARAMS_EXPANDABLE_NOTIFICATION_KEY);
                final Object styleNum = params.get(NOTIFICATION_STYLE, BIG_TEXT_STYLE);
                if (styleNum instanceof Integer) {
                    this.styleNum = (Integer) styleNum;
                }
            }
        }

        /**
         * The delegate is informed first in every case. The notification is posted only when
         * canShowNotification allows it and the post-notifications permission is granted. No
         * grouping is applied, so a push replaces only an earlier notification with the same ref
         * id.
         */
        @Override
        public void show() {
            callDelegate();
            if (!canShowNotification(true)) {
                MRGSLog.d(TAG + " App is active. Server push will not be shown.");
            } else if (!Utils.isPostNotificationsGranted(context)) {
                MRGSLog.d(TAG + " Skip showing notification, cause notification permission is not granted.");
            } else {
                createChannelGroupIfNeeded();
                createChannelIfNeeded();
                NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                manager.notify(notificationId, createNotification());
            }
        }

        /**
         * Same target activity and flags as the local click intent, but the request code is the id
         * itself, and no group id or local marker is added.
         */
        @Override
        protected PendingIntent contentIntent() {
            final Intent intent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            intent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            intent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            intent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            if (developerPayloadJson != null) {
                intent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            return PendingIntent.getActivity(context, notificationId, intent, flags);
        }

        /**
         * The layout name comes from the custom_notification map's layout key. An unknown layout
         * returns null, so the standard layout is used.
         */
        @Override
        protected RemoteViews customContentView() {
            RemoteViews customView = null;
            if (context != null && customNotification != null) {
                String layoutName = (String) customNotification.get(NOTIFICATION_LAYOUT);
                int layoutId = MRGSResources.getLayoutByName(context, layoutName);
                if (layoutId == 0) {
                    return null;
                }
                customView = new RemoteViews(context.getPackageName(), layoutId);
                withImages(customView, customNotification);
                withTexts(customView, customNotification);
            }
            return customView;
        }

        /**
         * The images map pairs view names with drawable names. An entry is applied only when both
         * resolve to non-zero ids.
         */
        private void withImages(@NonNull RemoteViews customView, @NonNull MRGSMap custom) {
            Object images = custom.get(PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY);
            if (images != null) {
                MRGSMap imagesMap = (MRGSMap) images;
                for (Map.Entry<Object, Object> entry : imagesMap.entrySet()) {
                    String remoteViewId = (String) entry.getKey();
                    String imageName = (String) entry.getValue();
                    int viewId = MRGSResources.getViewIdByName(context, remoteViewId);
                    int imageId = MRGSResources.getDrawableIdByName(context, imageName);
                    if (viewId != 0 && imageId != 0) {
                        customView.setImageViewResource(viewId, imageId);
                    }
                }
            }
        }

        /**
         * A value equal to $TITLE$ or $MESSAGE$ is replaced by the push title or message, so
         * {"header":"$TITLE$"} puts the title into the header view; any other value is shown
         * literally. Matching is exact, so a placeholder inside longer text stays as written.
         */
        private void withTexts(@NonNull RemoteViews customView, @NonNull MRGSMap custom) {
            Object texts = custom.get(PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY);
            if (texts != null) {
                MRGSMap textsMap = (MRGSMap) texts;
                for (Map.Entry<Object, Object> entry : textsMap.entrySet()) {
                    String remoteViewId = (String) entry.getKey();
                    String text = (String) entry.getValue();
                    int viewId = MRGSResources.getViewIdByName(context, remoteViewId);
                    if (viewId != 0) {
                        if (text.equals(TITLE_TEMPLATE)) {
                            customView.setTextViewText(viewId, title);
                        } else if (text.equals(MESSAGE_TEMPLATE)) {
                            customView.setTextViewText(viewId, message);
                        } else {
                            customView.setTextViewText(viewId, text);
                        }
                    }
                }
            }
        }

        /**
         * The payload is parsed again on every call from the raw params JSON. A decoding exception
         * is only logged, the delegate is still invoked, and false marks the notification as
         * remote.
         */
        @Override
        protected void callDelegate() {
            final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.d(TAG + " has delegate");
                MRGSMap developerPayload = new MRGSMap();
                if (developerPayloadJson != null) {
                    try {
                        developerPayload = MRGSJson.mapWithString(developerPayloadJson);
                        MRGSLog.d(developerPayload.asJsonString());
                    } catch (Exception e) {
                        MRGSLog.d(TAG + " can not decode developerPayload");
                    }
                }
                delegate.receivedNotification(notificationId, title, message, developerPayload, false);
            } else {
                MRGSLog.d(TAG + " delegate is null");
            }
        }

        /**
         * Mirrors the local preview, but the developer payload is parsed from params on each call
         * and left unset when there is none.
         */
        @Override
        @NonNull
        protected MRGSPushNotification createPushNotificationPreview() {
            final MRGSPushNotification notification = MRGSPushNotification.create(message, notificationId, new Date());
            notification.setTitle(title);
            notification.setIcon(ResourcesUtils.getResourceEntryName(context, smallIcon));
            notification.setLargeIcon(ResourcesUtils.getResourceEntryName(context, largeIcon));
            notification.setChannelId(channelId);
            notification.setChannelName(channelName);
            notification.setChannelGroupId(channelGroupId);
            notification.setChannelGroupName(channelGroupName);
            notification.setBadgeNumber(badge);
            notification.setSound(sound);
            notification.setVisibility(visibility);
            if (developerPayloadJson != null) {
                notification.setDeveloperPayload(MRGSJson.mapWithString(developerPayloadJson));
            }
            return notification;
        }
    }

    /**
     * Holds the shared state and the building logic. Subclasses fill the protected fields in their
     * constructors, and show() then drives canShowNotification, channel creation and
     * createNotification. The builders call back into contentIntent and customContentView, so
     * those hooks see the final field values.
     */
    public static abstract class MRGSNotification {

        private static final String TAG = "MRGSNotification";

        /**
         * Keys read from the expandable notification map and its collapsed and expanded sub-maps.
         */
        protected static final String NOTIFICATION_MESSAGE = "message";
        protected static final String NOTIFICATION_LAYOUT = "layout";
        protected static final String NOTIFICATION_CUSTOM_IMAGES_KEY = "images";
        protected static final String NOTIFICATION_CUSTOM_TITLE_VIEW_KEY = "title_view";
        protected static final String NOTIFICATION_CUSTOM_TEXT_VIEW_KEY = "text_view";
        protected static final String NOTIFICATION_EXPANDED_DATA = "expanded";
        protected static final String NOTIFICATION_COLLAPSED_DATA = "collapsed";
        protected static final String NOTIFICATION_STYLE = "style";
        protected static final String NOTIFICATION_BIG_PICTURE = "big_picture";

        /**
         * Intent extra keys used both to read scheduled local notifications and to fill the click
         * intent.
         */
        static final String MRGS_NOTIFICATION_ID_KEY = "MRGSNotificationId";
        static final String MRGS_NOTIFICATION_GROUP_ID_KEY = "MRGSNotificationGroupId";
        static final String MRGS_NOTIFICATION_TITLE_KEY = "MRGSNotificationTitle";
        static final String MRGS_NOTIFICATION_MESSAGE_KEY = "MRGSNotificationMessage";
        static final String MRGS_NOTIFICATION_CHANNEL_ID_KEY = "MRGSLargeNotificationChannelId";
        static final String MRGS_NOTIFICATION_CHANNEL_NAME_KEY = "MRGSLargeNotificationChannelName";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY = "MRGSLargeNotificationChannelGroupId";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY = "MRGSLargeNotificationChannelGroupName";
        static final String MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY = "MRGSNotificationDeveloperPayload";
        static final String MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY = "MRGSLargeNotificationChannelVisibility";
        /**
         * The dotted keys carry resource names that are resolved at runtime; the deprecated keys
         * beside them carry raw resource ids.
         */
        static final String MRGS_NOTIFICATION_ICON_SMALL_KEY = "mrgs.notification.icon_small";
        static final String MRGS_NOTIFICATION_ICON_LARGE_KEY = "mrgs.notification.icon_large";
        static final String MRGS_NOTIFICATION_SOUND_KEY = "MRGSNotificationSound";
        static final String MRGS_NOTIFICATION_GROUP_TITLE_KEY = "MRGSNotificationGroupTitle";
        static final String MRGS_NOTIFICATION_GROUP_MESSAGE_KEY = "MRGSNotificationGroupMessage";
        static final String MRGS_NOTIFICATION_BADGE_KEY = "MRGSNotificationBadgeNumber";
        static final String MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "mrgs.notification.custom.view_id";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "MRGSNotificationCustomViewId";
        static final String MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY = "mrgs.notification.custom.image";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY = "MRGSNotificationCustomImage";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_KEY = "mrgs.notification.custom.text";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_KEY = "MRGSNotificationCustomText";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "mrgs.notification.custom.text_strings";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "MRGSNotificationCustomTextStrings";
        static final String MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "mrgs.notification.custom.group_counter_id";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "MRGSNotificationCustomGroupCounterId";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_SMALL_ICON_KEY = "MRGSNotificationIcon";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_LARGE_ICON_KEY = "MRGSLargeNotificationIcon";

        // constants
        protected static final int DEFAULT_VISIBILITY = -1000;
        /**
         * Values of the params style key, interpreted by getNotificationStyle; any other number
         * falls back to big text.
         */
        protected static final int BIG_TEXT_STYLE = 1;
        protected static final int BIG_PICTURE_STYLE = 2;
        protected static final int DECORATED_CUSTOM_VIEW_STYLE = 3;

        // received push data
        protected int notificationId;
        protected String title;
        protected String message;
        /**
         * With no channel info, a notification lands in MRGS_DEFAULT_CHANNEL inside
         * MRGS_DEFAULT_CHANNEL_GROUP.
         */
        protected String channelId = "MRGS_DEFAULT_CHANNEL";
        protected String channelName = "Default";
        protected String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
        protected String channelGroupName = "Default";
        protected int badge = 0;
        /**
         * null or "default" selects the system default sound; any other value names a raw resource
         * in the app package.
         */
        protected String sound = null;
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        /**
         * DEFAULT_VISIBILITY is a sentinel outside NotificationCompat's visibility constants; it
         * leaves the builder's own default visibility untouched.
         */
        protected int visibility = DEFAULT_VISIBILITY;
        /**
         * These are resource ids, and 0 means none: the builders then skip the small icon, and
         * decoding the large icon yields no bitmap.
         */
        protected int smallIcon = 0;
        protected int largeIcon = 0;
        /**
         * Set only by RemoteNotification, so local notifications always take the plain builder
         * path.
         */
        protected MRGSMap expandableNotification = null;
        protected int styleNum = BIG_TEXT_STYLE;

        // Android environment
        protected Context context;

        /**
         * Private, so only classes nested in NotificationHelper can extend this class.
         */
        private MRGSNotification(@NonNull final Context context) {
            this.context = context;
        }

        public abstract void show();

        protected abstract void callDelegate();

        protected abstract PendingIntent contentIntent();

        protected abstract RemoteViews customContentView();

        protected abstract MRGSPushNotification createPushNotificationPreview();

        /**
         * A registered listener decides; it receives a preview and the showOnlyActiveApp flag,
         * which is false for local and true for remote notifications. Without a listener,
         * notifications show only while the app is not active.
         */
        protected final boolean canShowNotification(boolean showOnlyActiveApp) {
            boolean canShow;
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            MRGSPushNotificationHandler.OnShouldShowNotificationListener listener = notificationCenter.getOnShouldShowListener();
            if (listener != null) {
                MRGSPushNotification notification = createPushNotificationPreview();
                canShow = listener.onShouldShowNotification(notification, showOnlyActiveApp);
            } else {
                canShow = (!MRGService.getInstance().isAppActive());
            }
            return canShow;
        }

        /**
         * Must run before createChannelIfNeeded so the channel's group exists when the channel is
         * created. An existing group is left as it is.
         */
        protected final void createChannelGroupIfNeeded() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            if (!notificationCenter.isNotificationGroupExists(context, channelGroupId)) {
                MRGSNotificationChannelGroup channelGroup = new MRGSNotificationChannelGroup(channelGroupId, channelGroupName);
                notificationCenter.createNotificationChannelGroup(context, channelGroup);
                MRGSLog.d(TAG + " notification group created: " + channelGroupId);
            } else {
                MRGSLog.d(TAG + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * Lights, vibration and sound are applied only when the channel is created. Once a channel
         * with this id exists, different values from later notifications are not applied to it. A
         * null or empty sound leaves the channel's sound unset.
         */
        protected final void createChannelIfNeeded() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            if (!notificationCenter.isNotificationChannelExists(context, channelId)) {
                MRGSNotificationChannel channel = new MRGSNotificationChannel(channelId, channelName);
                channel.setGroup(channelGroupId);
                channel.enableLights(enableLights);
                channel.enableVibration(shouldVibrate);
                if (!MRGSStringUtils.isEmpty(sound)) {
                    channel.setSound(sound);
                }
                notificationCenter.createNotificationChannel(context, channel);
                MRGSLog.d(TAG + " notification channel created: " + channelId);
            } else {
                MRGSLog.d(TAG + " notification channel exists: " + channelId);
            }
        }

        /**
         * An expandable map selects the builder with collapsed and expanded layouts; otherwise the
         * standard builder is used.
         */
        protected final Notification createNotification() {
            final Notification notification;
            if (expandableNotification == null) {
                final NotificationCompat.Builder builder = createNotificationBuilder(title, message);
                notification = builder.build();
            } else {
                final NotificationCompat.Builder builder = createExpandableNotificationBuilder(title, message, expandableNotification);
                notification = builder.build();
            }
            return notification;
        }

        /**
         * Builds the standard notification, whose big-text style repeats the message in the
         * expanded view. decodeResource yields null when the large icon can't be decoded, so the
         * icon is set only on success. A badge of 0 or less adds no number.
         */
        protected final NotificationCompat.Builder createNotificationBuilder(final String title, final String message) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(title)
                    .setContentText(message).setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            }

            final Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            }

            if (badge > 0) {
                builder.setNumber(badge);
            }

            int defaults = 0;

            if (shouldVibrate) {
                defaults |= NotificationCompat.DEFAULT_VIBRATE;
            }

            setVisibility(builder, visibility);

            if (sound == null || sound.equals("default")) {
                defaults |= NotificationCompat.DEFAULT_SOUND;
            } else {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                builder.setSound(soundUri);
            }

            builder.setDefaults(defaults);

            // The same custom view is used for both the collapsed and the expanded layout.
            final RemoteViews customView = customContentView();
            if (customView != null) {
                builder.setCustomContentView(customView);
                builder.setCustomBigContentView(customView);
            }

            // Must come last: the public version is a build of the builder as configured so far,
            // so a public notification shows its full content on the lock screen.
            setPublicVersion(builder, visibility);
            return builder;
        }

        /**
         * Works like createNotificationBuilder, but content text and style are set only at the
         * end, because both depend on the collapsed and expanded maps.
         */
        protected final NotificationCompat.Builder createExpandableNotificationBuilder(final String title, String message, final MRGSMap expandableNotifData) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(title).setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent())
                    .setAutoCancel(true);

            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            }

            final Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeIconBitmap != null) {
                builder.setLargeIcon(largeIconBitmap);
            }

            if (badge > 0) {
                builder.setNumber(badge);
            }

            int defaults = 0;

            if (shouldVibrate) {
                defaults |= NotificationCompat.DEFAULT_VIBRATE;
            }

            setVisibility(builder, visibility);

            if (sound == null || sound.equals("default")) {
                defaults |= NotificationCompat.DEFAULT_SOUND;
            } else {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                builder.setSound(soundUri);
            }

            builder.setDefaults(defaults);

            // Each of collapsed and expanded may override message, and expanded is read second, so
            // its text wins for the content text. If collapsed says "A" and expanded says "B", the
            // content text is "B", while the collapsed layout was filled with "A".
            MRGSMap expandedData = (MRGSMap) expandableNotifData.get(NOTIFICATION_EXPANDED_DATA);
            MRGSMap collapsedData = (MRGSMap) expandableNotifData.get(NOTIFICATION_COLLAPSED_DATA);

            if (collapsedData != null) {
                String text = (String) collapsedData.get(NOTIFICATION_MESSAGE);
                if (MRGSStringUtils.isNotEmpty(text)) {
                    message = text;
                }
                RemoteViews collapsed = getRemoteViewByName((String) collapsedData.get(NOTIFICATION_LAYOUT), collapsedData, title, message);
                if (collapsed != null) {
                    builder.setCustomContentView(collapsed);
                }
            }

            if (expandedData != null) {
                String text = (String) expandedData.get(NOTIFICATION_MESSAGE);
                if (MRGSStringUtils.isNotEmpty(text)) {
                    message = text;
                }
                RemoteViews expanded = getRemoteViewByName((String) expandedData.get(NOTIFICATION_LAYOUT), expandedData, title, message);
                if (expanded != null) {
                    builder.setCustomBigContentView(expanded);
                }
            }

            builder.setContentText(message);

            Bitmap bigPictureBitmap = null;

            // big_picture names a drawable or mipmap. An unresolved or undecodable name leaves the
            // bitmap null, and the big picture style is then created without a picture.
            String bigPictureName = (String) expandableNotifData.get(NOTIFICATION_BIG_PICTURE);
            if (MRGSStringUtils.isNotEmpty(bigPictureName)) {
                int bigPictureId = ResourcesUtils.getDrawableOrMipmapId(context, bigPictureName);
                if (bigPictureId != 0) {
                    bigPictureBitmap = BitmapFactory.decodeResource(context.getResources(), bigPictureId);
                }
            }

            builder.setStyle(getNotificationStyle(styleNum, message, bigPictureBitmap));

            return builder;
        }

        /**
         * Passing null to bigLargeIcon hides the large icon while the picture is expanded. The
         * decorated custom view style wraps the custom layouts in system decoration. Any unknown
         * number falls through to big text.
         */
        private NotificationCompat.Style getNotificationStyle(int style, String message, Bitmap bigPicture) {

            NotificationCompat.Style mStyle;

            switch (style) {
                case BIG_PICTURE_STYLE:
                    NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                    if (bigPicture != null) {
                        pictureStyle.bigPicture(bigPicture).bigLargeIcon(null);
                    }
                    mStyle = pictureStyle;
                    break;
                case DECORATED_CUSTOM_VIEW_STYLE:
                    mStyle = new NotificationCompat.DecoratedCustomViewStyle();
                    break;
                case BIG_TEXT_STYLE:
                default:
                    mStyle = new NotificationCompat.BigTextStyle().bigText(message);
            }

            return mStyle;
        }

        /**
         * Returns null for an empty or unknown layout name, so the builder keeps the system layout
         * for that state. images maps view names to drawable names, and title_view and text_view
         * name the views that receive the title and message. Entries that don't resolve are
         * skipped.
         */
        private RemoteViews getRemoteViewByName(String layoutName, MRGSMap data, String title, String message) {
            if (MRGSStringUtils.isEmpty(layoutName)) {
                return null;
            }
            int layoutId = MRGSResources.getLayoutByName(context, layoutName);
            if (layoutId == 0) {
                return null;
            }
            RemoteViews customView = new RemoteViews(context.getPackageName(), layoutId);

            MRGSMap images = (MRGSMap) data.get(NOTIFICATION_CUSTOM_IMAGES_KEY);
            if (images != null && !images.isEmpty()) {
                for (Map.Entry<Object, Object> entry : images.entrySet()) {
                    String remoteViewId = (String) entry.getKey();
                    String imageName = (String) entry.getValue();
                    int viewId = MRGSResources.getViewIdByName(context, remoteViewId);
                    int imageId = MRGSResources.getDrawableIdByName(context, imageName);
                    if (viewId != 0 && imageId != 0) {
                        customView.setImageViewResource(viewId, imageId);
                    }
                }
            }

            String titleView = (String) data.get(NOTIFICATION_CUSTOM_TITLE_VIEW_KEY);
            if (MRGSStringUtils.isNotEmpty(titleView)) {
                int titleId = MRGSResources.getViewIdByName(context, titleView);
                if (titleId != 0) {
                    customView.setTextViewText(titleId, title);
                }
            }

            String textView = (String) data.get(NOTIFICATION_CUSTOM_TEXT_VIEW_KEY);
            if (MRGSStringUtils.isNotEmpty(textView)) {
                int textId = MRGSResources.getViewIdByName(context, textView);
                if (textId != 0) {
                    customView.setTextViewText(textId, message);
                }
            }

            return customView;
        }

        /**
         * Leaves the builder's visibility alone for the sentinel, so only an explicit value from
         * the input is applied.
         */
        private void setVisibility(@NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility != DEFAULT_VISIBILITY) {
                builder.setVisibility(visibility);
            }
        }

        /**
         * Only VISIBILITY_PUBLIC gets an explicit public version, built from the builder's current
         * state.
         */
        private void setPublicVersion(@NonNull NotificationCompat.Builder builder, int visibility) {
            if (visibility == NotificationCompat.VISIBILITY_PUBLIC) {
                builder.setPublicVersion(builder.build());
            }
        }

        public int getNotificationId() {
            return notificationId;
        }
    }
}
