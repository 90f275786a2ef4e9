/*
 * Reports two server-notification events by their "ref" and buffers them in user defaults while
 * the service is not initialized. Each kind has a single slot, so a newer event of the same kind
 * overwrites an older one. The has, get and remove methods let the start path find a kept event,
 * send it and clear it. Stored ids are decimal strings; an unreadable one is dropped the first
 * time it is read.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Tells the SDK's server about server notifications: that one arrived ("received") and that the
 * user tapped one ("opened"), by the notification's "ref".
 * <p>
 * Each goes out as the pub/api.php action "pushTrack" with POST {"ref": id, "event": "received" or
 * "opened"}. An event that happens while the service has not started in this process (the push
 * woke the app, or a tap on it started it) is kept in the user defaults, one of each kind, and
 * sent when the notification center starts with the service.
 */
final class NotificationTracker {

    static final String ACTION_TRACK = "pushTrack";
    static final String EVENT_RECEIVED = "received";
    static final String EVENT_OPENED = "opened";

    private static final String TAG = "NotificationTracker";
    /**
     * One slot per event kind, holding a single id as a decimal string.
     */
    private static final String PENDING_KEY = "games.my.mrgs.notifications.pending_notification";
    private static final String CLICKED_KEY = "games.my.mrgs.notifications.clicked_notification";

    private NotificationTracker() {
    }

    static boolean hasPendingNotification() {
        // An unreadable stored value is cleared by read, so this also returns false for it.
        return read(PENDING_KEY) != null;
    }

    /**
     * The kept arrival's id; 0 when none is kept.
     */
    static long getPendingNotification() {
        final Long id = read(PENDING_KEY);
        return id == null ? 0 : id;
    }

    static void removePendingNotification() {
        // Writing null is how a slot is emptied; the has methods then return false.
        MRGS.setUserDefaults(PENDING_KEY, (String) null);
    }

    /**
     * Reports that the server notification arrived, or keeps it until the service starts.
     */
    static void trackPending(long id) {
        if (!isServiceStarted()) {
            MRGSLog.d(TAG + " service not started, arrival of " + id + " kept");
            // Overwrites any arrival already kept. For example, arrivals 17 and 18 before the
            // service starts leave only 18.
            MRGS.setUserDefaults(PENDING_KEY, String.valueOf(id));
            return;
        }
        send(id, EVENT_RECEIVED);
    }

    static boolean hasClickedNotification() {
        return read(CLICKED_KEY) != null;
    }

    /**
     * The kept tap's id; 0 when none is kept.
     */
    static long getClickedNotification() {
        final Long id = read(CLICKED_KEY);
        return id == null ? 0 : id;
    }

    static void removeClickedNotificationAction() {
        MRGS.setUserDefaults(CLICKED_KEY, (String) null);
    }

    /**
     * Reports the tap on the server notification, or keeps it until the service starts.
     */
    static void trackClick(long id) {
        if (!isServiceStarted()) {
            MRGSLog.d(TAG + " service not started, tap on " + id + " kept");
            // Same single slot as for arrivals: a later tap before the start replaces an earlier
            // one.
            MRGS.setUserDefaults(CLICKED_KEY, String.valueOf(id));
            return;
        }
        send(id, EVENT_OPENED);
    }

    private static boolean isServiceStarted() {
        // The same start check NotificationHandler uses, so kept events are exactly those from
        // before the service initialized.
        return MRGService.getInstance().isInitialized();
    }

    private static void send(long id, String event) {
        MRGSLog.d(TAG + " " + event + " " + id);
        final MRGSMap request = new MRGSMap()
                .addObject("GET", new MRGSMap(MRGSDefine.J_ACTION, ACTION_TRACK))
                .addObject(MRGSDefine.J_POST, new MRGSMap("ref", id).addObject("event", event));
        // Queued in the SDK's send buffer; nothing is kept here once it has been queued.
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Nullable
    private static Long read(String key) {
        // For example, "42" gives 42, and "x" is logged, cleared and read as none.
        final String value = MRGS.getUserDefaults(key, null);
        if (value == null) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            MRGSLog.error(TAG + " dropped unreadable id " + value);
            MRGS.setUserDefaults(key, (String) null);
            return null;
        }
    }
}
