/*
 * Runs notifications on Android: it picks push icon names, starts push messaging, schedules local
 * notifications, manages channels and groups, and drives the post-notification permission flow.
 * The constructor does the setup in a fixed order: it resolves the icons, initializes messaging,
 * restores the saved state, replays tracked pending and clicked ids, and finally reloads saved
 * local notifications. Each local notification is scheduled as an AlarmManager broadcast whose
 * request code is the notification id. Its JSON is also kept in one in-memory list, which is
 * written to a file after every add and every removal. Permission requests go from
 * enableNotifications through checkPostNotificationPermission and requestNotificationsPermissions
 * to startRequestNotificationPermission, and results reach the listener wrapper.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSNotificationPermissionListenerWrapper;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper;
import games.my.mrgs.notifications.MRGSPushNotificationHandler.OnShouldShowNotificationListener;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings.AuthorizationStatus;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

public final class NotificationCenterDefault extends MRGSNotificationCenter {

    /**
     * Prefix for log lines, and the key under which icon problems are reported to the integration
     * check.
     */
    private static final String TAG = "MRGSNotification";

    /**
     * Manifest meta-data key; a value found under it overrides the small icon passed in the
     * service params.
     */
    private static final String EXTRA_META_DATA_SMALL_ICON = "games.my.mrgs.notifications.small_notification_icon";

    /**
     * Manifest meta-data key for the large icon; it takes precedence over the params value in the
     * same way as the small icon key.
     */
    private static final String EXTRA_META_DATA_LARGE_ICON = "games.my.mrgs.notifications.large_notification_icon";

    /**
     * File name appended to the writable app path to form savePath, where the local notification
     * list is persisted.
     */
    private static final String LOCAL_PUSH_FILE_NAME = "localPush.buf";

    /**
     * User-defaults flag set once a permission request has been started; after that,
     * checkPostNotificationPermission only reports the status and does not ask again.
     */
    private static final String POST_PERMISSION_REQUEST_START_KEY = "games.my.mrgs.notifications.post_permission_was_requested_on_start";

    /**
     * SDK level 33 (0x21). It is compared both with the running SDK_INT and with the app's target
     * SDK version.
     */
    private static final int ANDROID_13_TIRAMISU = 0x21;

    /**
     * Setters replace only the inner delegate of these wrappers, so the final references handed
     * out by the getters stay the same object.
     */
    private final MRGSPushNotificationDelegateWrappter singleDelegate;

    private final MRGSPushNotificationGroupDelegateWrapper groupDelegate;

    private final OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper;

    private final MRGSNotificationPermissionListenerWrapper notificationPermissionListener;

    /**
     * JSON strings of every added local notification, past-dated ones included; add and remove
     * lock on this list while changing and saving it.
     */
    private final MRGSList localNotifications = new MRGSList();

    /**
     * Holds per-type enablement and the last icon names passed in; it is restored in the
     * constructor.
     */
    private final NotificationCenterState state = new NotificationCenterState();

    private Context context;

    private String pushIcon;

    private String pushLargeIcon;

    /**
     * Computed lazily by initPath and then reused; every save and load goes through it.
     */
    private String savePath = null;

    /**
     * On Android 13+ a deferred start stops the permission request both at restore time and in
     * requestNotificationPermissionsIfNeed.
     */
    private boolean isDeferredPushStart = false;

    public NotificationCenterDefault(
        @NonNull Context context,
        @NonNull MRGServiceParams params,
        @NonNull MRGSPushNotificationDelegateWrappter singleDelegate,
        @NonNull OnShouldShowNotificationListenerWrapper shouldShowListenerWrapper,
        @NonNull MRGSPushNotificationGroupDelegateWrapper groupDelegate,
        @Nullable Class<? extends NotificationDiagnosticInfo> notificationDiagnosticInfoClass,
        @Nullable PushMessaging provider,
        @NonNull MRGSNotificationPermissionListenerWrapper notificationPermissionListener
    ) throws IllegalStateException {
        this.context = context;
        this.singleDelegate = singleDelegate;
        this.groupDelegate = groupDelegate;
        this.shouldShowListenerWrapper = shouldShowListenerWrapper;
        this.notificationPermissionListener = notificationPermissionListener;
        this.isDeferredPushStart = params.isDeferredPushStart();

        // Icons must be resolved before loadLocalPush runs, because addLocalPush refuses to work
        // until both icon names are set; a failure throws, so no half-built center escapes.
        if (!updateOptions(params)) {
            throw new IllegalStateException("Couldn't update NotificationCenter");
        }
        // An explicitly supplied provider wins over the platform named in the params.
        if (provider != null) {
            MRGSPushMessaging.init(provider);
        } else {
            MRGSPushMessaging.init(params.getPlatform());
        }
        MRGSPushMessaging.getInstance().initialize(this.context);

        // False only on Android 13+ with deferred start; for example, SDK 33 with deferred start
        // gives false, while SDK 30 gives true whatever the deferral setting.
        boolean requestPermission = !isAndroid13() || !isDeferredPushStart;
        state.restoreState(requestPermission);

        initPush(notificationDiagnosticInfoClass);
        loadLocalPush(this.context);

        // Diagnostics are told about initialization last, after every earlier step has succeeded
        // without throwing.
        NotificationDiagnosticInfo notificationDiagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(notificationDiagnosticInfoClass);
        notificationDiagnosticInfo.initialized();
    }

    private void loadLocalPush(Context context) {
        MRGSLog.d("MRGSNotification loadLocalPush");
        initPath(context);

        // Each saved entry is a JSON string; null entries and entries that
        // MRGSPushNotification.create cannot parse are skipped.
        MRGSList saved = MRGSList.open(savePath);

        // addLocalPush appends to this same list, so clearing it first keeps reloaded entries from
        // being duplicated.
        localNotifications.clear();
        if (saved != null) {
            for (Object o : saved) {
                if (o != null) {
                    MRGSPushNotification pn = MRGSPushNotification.create(o.toString());
                    if (pn != null) {
                        // Reloading goes through addLocalPush, so future entries get their alarms
                        // scheduled again and each accepted entry is written back to the file.
                        // Past entries are kept but not scheduled, and every entry is skipped
                        // while local notifications are disabled.
                        addLocalPush(pn);
                    }
                }
            }
        }

        MRGSLog.d("MRGSNotification loadLocalPush = " + localNotifications);
    }

    private void initPath(Context context) {
        // Built only on the first call; later calls keep the same path even if called with a
        // different context.
        if (savePath == null) {
            savePath = MRGSFileManager.getWritableAppPath(context) + LOCAL_PUSH_FILE_NAME;
        }
    }

    private void initPush(Class<? extends NotificationDiagnosticInfo> clazz) {
        // Each stored id is removed before it is tracked, so the tracker no longer holds it when
        // tracking runs.
        if (NotificationTracker.hasPendingNotification()) {
            long pendingMRGSId = NotificationTracker.getPendingNotification();
            NotificationTracker.removePendingNotification();
            NotificationTracker.trackPending(pendingMRGSId);
        }

        if (NotificationTracker.hasClickedNotification()) {
            long clickedMRGSId = NotificationTracker.getClickedNotification();
            NotificationTracker.removeClickedNotificationAction();
            NotificationTracker.trackClick(clickedMRGSId);
        }

        // The handler service is started after the stored pending and clicked ids have been
        // handled.
        NotificationHandler.runService(clazz);
    }

    private boolean updateOptions(@NonNull MRGServiceParams params) {
        pushIcon = obtainSmallIcon(params.getPushIcon());

        pushLargeIcon = obtainLargeIcon(params.getPushIconLarge());
        // The large icon falls back to the small one. For example, with no manifest, params or
        // saved large icon, pushLargeIcon becomes the small icon's name.
        if (MRGSStringUtils.isEmpty(pushLargeIcon)) {
            pushLargeIcon = pushIcon;
        }

        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }

        // Success depends only on the small icon; a null large icon is replaced above whenever the
        // small icon exists.
        return pushIcon != null;
    }

    @Nullable
    private String obtainSmallIcon(@Nullable String icon) {
        // Precedence: manifest meta-data, then the passed value, then the saved state, then the
        // application icon's resource entry name.
        String manifestIcon = null;
        try {
            // A missing meta-data bundle or lookup failure is caught here and leaves manifestIcon
            // null, which moves on to the passed value.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            manifestIcon = metaData.getString(EXTRA_META_DATA_SMALL_ICON);
        } catch (Throwable ex) {
            MRGSLog.d(TAG + " could not take small icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(manifestIcon)) {
            // Only a passed value that the manifest did not override is saved. For example, params
            // "ic_push" with no manifest entry is stored, so a later start without params still
            // finds "ic_push" in the state.
            if (MRGSStringUtils.isNotEmpty(icon)) {
                state.setSmallIcon(icon);
            }
        } else {
            icon = manifestIcon;
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            icon = state.getSmallIcon();
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            // Last resort: the resource entry name of the application's own launcher icon.
            int app_icon_id = context.getApplicationInfo().icon;
            icon = context.getResources().getResourceEntryName(app_icon_id);
        }

        return icon;
    }

    @Nullable
    private String obtainLargeIcon(@Nullable String icon) {
        // Same precedence as the small icon but without the application icon fallback, so this can
        // return null; updateOptions then uses the small icon instead.
        String manifestIcon = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            manifestIcon = metaData.getString(EXTRA_META_DATA_LARGE_ICON);
        } catch (Throwable ex) {
            MRGSLog.d(TAG + " could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(manifestIcon)) {
            if (MRGSStringUtils.isNotEmpty(icon)) {
                state.setLargeIcon(icon);
            }
        } else {
            icon = manifestIcon;
        }

        if (MRGSStringUtils.isEmpty(icon)) {
            icon = state.getLargeIcon();
        }

        return icon;
    }

    private boolean isInitialized() {
        // Both icon names are set by updateOptions in the constructor, which throws when they
        // cannot be, so this holds for any constructed instance.
        return getPushIcon() != null && getPushLargeIcon() != null;
    }

    @Override
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    @Nullable
    @Override
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @Override
    @SuppressWarnings("unused")
    public MRGSPushNotificationDelegate getLocalDelegate() {
        return singleDelegate;
    }

    @Override
    public void setLocalDelegate(MRGSPushNotificationDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Override
    @SuppressWarnings("unused")
    public MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationGroupDelegate groupDelegate) {
        this.groupDelegate.setDelegate(groupDelegate);
    }

    @Override
    @Nullable
    @SuppressWarnings("unused")
    public MRGSPushNotificationDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationDelegate delegate) {
        // A null delegate is ignored, so this method cannot clear an existing remote delegate.
        if (delegate != null) {
            MRGSLog.d("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Override
    @Nullable
    public OnShouldShowNotificationListener getOnShouldShowListener() {
        return shouldShowListenerWrapper.getBase();
    }

    @Override
    public void setOnShouldShowListener(@Nullable OnShouldShowNotificationListener onShouldShowListener) {
        shouldShowListenerWrapper.setBase(onShouldShowListener);
    }

    @Override
    public void addLocalPush(MRGSPushNotification notification) {
        // Guards run in order: initialization, then the local-type switch, then the context. Any
        // of them failing leaves the list and the file unchanged.
        if (!isInitialized()) {
            MRGSLog.d("MRGSNotification#addLocalPush failed, because MRGSNotification is not initialized.");
            return;
        }
        // 2 is the local notifications type
        if (!isNotificationsEnabled(2)) {
            MRGSLog.d("MRGSNotification#addLocalPush skipped, because local notifications are disabled.");
            return;
        }
        if (context == null) {
            MRGSLog.error("MRGSNotification#addLocalPush failed, because context is null.");
            return;
        }

        initPath(context);

        // Only a future fire time is scheduled. A notification one minute ahead gets an alarm,
        // while one already in the past is still stored below but never fires.
        long fireTimeMillis = notification.getDate().getTime();
        if (fireTimeMillis > System.currentTimeMillis()) {
            MRGSLog.d("MRGSNotification#addLocalPush success");

            int id = notification.getId();
            Intent intent = NotificationUtils.newLocalNotificationIntent(context, notification);

            // FLAG_IMMUTABLE is required on newer platforms and is added from M onward.
            // FLAG_UPDATE_CURRENT, with the id as request code, refreshes the extras of an
            // existing matching PendingIntent.
            int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, intentFlags);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device. Setting an alarm with an equal
            // PendingIntent replaces the earlier alarm for it.
            am.set(AlarmManager.RTC_WAKEUP, fireTimeMillis, pendingIntent);
        } else {
            MRGSLog.d("MRGSNotification#addLocalPush skipped, because notification time is less than device time.");
        }

        // Ids are not checked for duplicates, so adding the same id twice stores two entries;
        // removeLocalPush removes every one of them.
        synchronized (localNotifications) {
            localNotifications.add(notification.getJson());
            localNotifications.save(savePath);
        }
    }

    @Override
    public void removeLocalPush(int id) {
        synchronized (localNotifications) {
            initPath(context);

            // Scans every entry rather than stopping at the first match, so all entries with this
            // id are cancelled and removed.
            int i = 0;
            while (i < localNotifications.size()) {
                try {
                    MRGSPushNotification pn = MRGSPushNotification.create(localNotifications.get(i).toString());
                    if (pn != null) {
                        if (pn.getId() == id) {
                            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // Cancelling works only if this PendingIntent matches the scheduled
                            // one. The request code must be the same id, and the intents must be
                            // equal in action, data, type, component and categories; extras do not
                            // count.
                            Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);

                            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intentFlags |= PendingIntent.FLAG_IMMUTABLE;
                            }
                            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, intentFlags);
                            am.cancel(alarmIntent);

                            localNotifications.remove(i);
                            // The file is rewritten after each removal, so the disk copy follows
                            // the list even if a later entry throws.
                            localNotifications.save(savePath);
                            MRGSLog.d("MRGSNotification Local Notification Manager removed notification by id " + id);
                            // the next element moved into index i, so don't advance
                            continue;
                        }
                    }
                } catch (Throwable ex) {
                    // A failure on one entry is logged, and the loop moves on to the next index.
                    Log.e("MRGService", ex.getMessage(), ex);
                }
                i++;
            }
        }
    }

    @Override
    @Nullable
    public MRGSPushNotification getLocalPush(int id) {
        // Parses every stored entry, so when an id appears twice the last match is returned;
        // returns null when nothing matches.
        MRGSPushNotification pushNotification = null;
        for (int i = 0; i < localNotifications.size(); ++i) {
            MRGSPushNotification pn = MRGSPushNotification.create(localNotifications.get(i).toString());
            if (pn.getId() == id) {
                pushNotification = pn;
            }
        }
        return pushNotification;
    }

    @Override
    public MRGSList getAllLocalPushes() {
        // Returns a fresh list of parsed objects, so changing it does not affect the stored JSON
        // list or the file.
        MRGSList list = new MRGSList();

        for (int i = 0; i < localNotifications.size(); ++i) {
            Object obj = localNotifications.get(i);
            if (obj != null) {
                list.add(MRGSPushNotification.create(obj.toString()));
            }
        }
        return list;
    }

    @Override
    public void enableNotifications(int type) {
        MRGSLog.d("MRGSNotification enableNotifications with type: " + type);
        // The permission check runs on every call, for any type, before the state is updated;
        // disableNotifications never touches permissions.
        checkPostNotificationPermission();
        state.enableNotifications(type);
    }

    @Override
    public void disableNotifications(int type) {
        MRGSLog.d("MRGSNotification disableNotifications with type: " + type);
        state.disableNotifications(type);
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        return state.isNotificationsEnabled(type);
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        // Reflects the system-level switch for this app's notifications, not the per-type state
        // kept in state.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel channel) {
        MRGSLog.function();
        // Below Android O channels do not exist, and the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final int importance = channel.getImportance();
            NotificationChannel nativeChannel = new NotificationChannel(channel.getId(), channel.getName(), importance);
            if (!MRGSStringUtils.isEmpty(channel.getDescription())) {
                nativeChannel.setDescription(channel.getDescription());
            }
            nativeChannel.enableLights(channel.shouldShowLights());
            // The light color is always blue; the channel object supplies only whether lights are
            // on.
            nativeChannel.setLightColor(Color.BLUE);
            nativeChannel.enableVibration(channel.shouldVibrate());
            nativeChannel.setGroup(channel.getGroup());
            if (!MRGSStringUtils.isEmpty(channel.getSound())) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.getSound());
                nativeChannel.setSound(soundUri, audioAttributes);
            }
            MRGSLog.vp("MRGSNotification createNotificationChannel: " + channel.toString());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(nativeChannel);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup group) {
        MRGSLog.function();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup nativeChannelsGroup = new NotificationChannelGroup(group.getId(), group.getName());
            MRGSLog.vp("MRGSNotification createNotificationChannelsGroup: " + group.toString());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannelGroup(nativeChannelsGroup);
        }
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        // Below Android O the channel list is empty, so this is false. createChannelIfNeeded then
        // calls createNotificationChannel, which does nothing on those versions.
        boolean channelIsNotCreated = true;
        List<MRGSNotificationChannel> currentChannels = getNotificationChannels(context);
        for (MRGSNotificationChannel mrgsChannel : currentChannels) {
            if (mrgsChannel.getId().equals(channelId)) {
                channelIsNotCreated = false;
                break;
            }
        }

        return !channelIsNotCreated;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        boolean groupIsNotCreated = true;
        List<MRGSNotificationChannelGroup> currentGroups = getNotificationChannelGroups(context);
        for (MRGSNotificationChannelGroup mrgsGroup : currentGroups) {
            if (mrgsGroup.getId().equals(groupId)) {
                groupIsNotCreated = false;
                break;
            }
        }

        return !groupIsNotCreated;
    }

    @Override
    @NonNull
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        MRGSLog.function();
        List<MRGSNotificationChannel> mrgsNotificationChannels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            List<NotificationChannel> nativeChannels = notificationManager.getNotificationChannels();
            mrgsNotificationChannels = new ArrayList<>(nativeChannels.size());
            for (NotificationChannel channel : nativeChannels) {
                String id = channel.getId();
                // Native channels may have no name; an empty string is used, so the wrapper never
                // receives null.
                String name = channel.getName() != null ? channel.getName().toString() : "";
                int importance = channel.getImportance();
                MRGSNotificationChannel mrgsChannel = new MRGSNotificationChannel(id, name, importance);
                mrgsChannel.setDescription(channel.getDescription());
                mrgsChannel.setGroup(channel.getGroup());
                mrgsChannel.enableVibration(channel.shouldVibrate());
                mrgsChannel.enableLights(channel.shouldShowLights());
                // The sound is returned as the full URI string, and a channel without sound
                // reports "".
                if (channel.getSound() != null) {
                    mrgsChannel.setSound(channel.getSound().toString());
                } else {
                    mrgsChannel.setSound("");
                }
                mrgsNotificationChannels.add(mrgsChannel);
            }
        } else {
            mrgsNotificationChannels = new ArrayList<>();
        }

        return mrgsNotificationChannels;
    }

    @Override
    @NonNull
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        MRGSLog.function();
        List<MRGSNotificationChannelGroup> mrgsNotificationGroups;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            List<NotificationChannelGroup> nativeGroups = notificationManager.getNotificationChannelGroups();
            mrgsNotificationGroups = new ArrayList<>(nativeGroups.size());
            for (NotificationChannelGroup group : nativeGroups) {
                String id = group.getId();
                String name = group.getName() != null ? group.getName().toString() : "";
                mrgsNotificationGroups.add(new MRGSNotificationChannelGroup(id, name));
            }
        } else {
            mrgsNotificationGroups = new ArrayList<>();
        }

        return mrgsNotificationGroups;
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.function();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.deleteNotificationChannel(channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.function();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.deleteNotificationChannelGroup(groupId);
    }

    @Override
    @Nullable
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        return notificationPermissionListener;
    }

    @Override
    public void setNotificationPermissionListener(@Nullable MRGSNotificationPermissionListener notificationPermissionListener) {
        this.notificationPermissionListener.setListener(notificationPermissionListener);
    }

    @Override
    @NonNull
    public MRGSNotificationSettings getNotificationSettings() {
        AuthorizationStatus authorizationStatus;
        boolean showSettingsLink = false;
        // On Android 13+ there are three outcomes. Granted gives AUTHORIZED. Not granted after an
        // earlier request gives DENIED, with a settings link only if an activity exists and the
        // platform says to show a rationale. Never requested gives NOT_DETERMINED with a link.
        if (isAndroid13()) {
            // This flag is read under its own user-defaults key, separate from
            // POST_PERMISSION_REQUEST_START_KEY.
            boolean postPermissionRequested = MRGS.getUserDefaults("post_notification_request_was_show", false);

            if (isPostNotificationGranted()) {
                authorizationStatus = AuthorizationStatus.AUTHORIZED;
            } else if (postPermissionRequested) {
                authorizationStatus = AuthorizationStatus.DENIED;
                Activity activity = MRGService.getInstance().getCurrentActivity();
                if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    showSettingsLink = true;
                }
            } else {
                authorizationStatus = AuthorizationStatus.NOT_DETERMINED;
                showSettingsLink = true;
            }
        } else {
            // Below Android 13 the status comes only from the system switch, and no settings link
            // is offered.
            authorizationStatus = areNotificationsEnabled(context) ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.DENIED;
        }
        return new NotificationSettingsImpl(authorizationStatus, showSettingsLink);
    }

    @Override
    public void requestNotificationsPermissions() {
        // Below Android 13 there is no runtime permission, so the listener gets the current system
        // switch at once.
        if (!isAndroid13()) {
            MRGSLog.d("Request notification was skipped.");
            notificationPermissionListener.onGrandNotificationsResult(areNotificationsEnabled(context));
            return;
        }

        // When the permission is already held, the listener is told right away and no activity is
        // launched.
        if (hasPostNotificationPermission()) {
            MRGSLog.d("Post notifications permission has already granted");
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
            return;
        }

        startRequestNotificationPermission();
    }

    /**
     * Checks the post notification permission unless push start is deferred.
     */
    @SuppressWarnings("unused")
    public void requestNotificationPermissionsIfNeed() {
        if (!isDeferredPushStart) {
            checkPostNotificationPermission();
        }
    }

    private boolean isPostNotificationGranted() {
        // Picks the check that applies to the running version: the system switch below 13, the
        // runtime permission on 13+.
        return !isAndroid13() ? areNotificationsEnabled(context) : hasPostNotificationPermission();
    }

    private void checkPostNotificationPermission() {
        // Once the start flag is set, later calls only report status, so this path asks the user
        // at most once; requestNotificationsPermissions called directly ignores the flag.
        if (!isAndroid13() || MRGS.getUserDefaults(POST_PERMISSION_REQUEST_START_KEY, false)) {
            MRGSLog.d(isAndroid13() ? "Post notifications permission has already been requested on start." : "Request notification was skipped.");
            notificationPermissionListener.onGrandNotificationsResult(isPostNotificationGranted());
            return;
        }

        requestNotificationsPermissions();
    }

    private boolean isAndroid13() {
        return Build.VERSION.SDK_INT >= ANDROID_13_TIRAMISU;
    }

    private boolean hasPostNotificationPermission() {
        // Compares the app's POST_NOTIFICATIONS grant state with PERMISSION_GRANTED.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void startRequestNotificationPermission() {
        // Apps targeting below SDK 33 cannot request the permission at runtime; on those apps,
        // creating a notification channel leads the platform to show its own prompt, which is why
        // the default group and channel are created here.
        if (DeviceUtils.getTargetVersion(context) < ANDROID_13_TIRAMISU) {
            MRGS.setUserDefaults(POST_PERMISSION_REQUEST_START_KEY, true);
            // The group is created before the channel because the default channel names this
            // group.
            createChannelGroupIfNeeded();
            createChannelIfNeeded();
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        // Without an activity nothing is requested and the flag stays unset, so a later call can
        // try again.
        if (activity == null) {
            MRGSLog.d("Failed to request post notifications permission because current activity is null");
            return;
        }

        MRGSLog.d("Requesting post notifications permission");

        // The flag is set before the activity is launched, so later
        // checkPostNotificationPermission calls do not ask again.
        if (!MRGS.getUserDefaults(POST_PERMISSION_REQUEST_START_KEY, false)) {
            MRGS.setUserDefaults(POST_PERMISSION_REQUEST_START_KEY, true);
        }

        // The receiver carries the request's result back to the listener wrapper once
        // PostPermissionActivity finishes.
        PostPermissionResultReceiver postPermissionResultReceiver =
            new PostPermissionResultReceiver(notificationPermissionListener);
        PostPermissionActivity.start(activity, postPermissionResultReceiver);
    }

    private void createChannelGroupIfNeeded() {
        // Uses a fixed group id; the group is created only if no group with that id is found.
        if (!isNotificationGroupExists(context, "MRGS_DEFAULT_CHANNEL_GROUP")) {
            MRGSNotificationChannelGroup defaultGroup = new MRGSNotificationChannelGroup("MRGS_DEFAULT_CHANNEL_GROUP", "Default");
            createNotificationChannelGroup(context, defaultGroup);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group exists");
        }
    }

    private void createChannelIfNeeded() {
        if (!isNotificationChannelExists(context, "MRGS_DEFAULT_CHANNEL")) {
            // The default channel is attached to the default group created just before it in
            // startRequestNotificationPermission.
            MRGSNotificationChannel defaultChannel = new MRGSNotificationChannel("MRGS_DEFAULT_CHANNEL", "Default");
            defaultChannel.setGroup("MRGS_DEFAULT_CHANNEL_GROUP");
            createNotificationChannel(context, defaultChannel);
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel created");
        } else {
            MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel exists");
        }
    }
}
