/*
 * Tracks grouped local notifications in memory and mirrors every change to a JSON file. One
 * instance per process, created from the first context, loads the file once; afterwards every add
 * or clear updates the map and rewrites the whole file. Each group is a list of entry maps keyed
 * by the group id as a string. The first entry's id decides the id the combined notification is
 * posted under, and isGroupVisible decides whether it is combined at all. All public operations
 * are synchronized on the instance, so concurrent receivers cannot interleave changes.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The local notifications on screen per group (group id other than 0): their ids, messages and
 * payloads, in arrival order. A group of two or more is shown as one notification, posted under
 * the id of the group's first notification, so it takes that notification's place. A group ends
 * when its notification is tapped or dismissed.
 * <p>
 * Kept in the file localPushGroups.buf of the app's files directory, so groups survive the app's
 * process.
 */
public final class MRGSPushNotificationGrouping {

    private static final String TAG = "MRGSPushNotificationGrouping";
    private static final String FILE_NAME = "localPushGroups.buf";
    private static final String KEY_ID = "id";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_PAYLOAD = "payload";

    /**
     * Created by the first call to instance and kept for the process; later contexts are ignored.
     */
    @Nullable
    private static MRGSPushNotificationGrouping instance;

    private final File file;

    /**
     * Group id (decimal string) to the list of its entries {id, message, payload}.
     */
    private final MRGSMap groups;

    private MRGSPushNotificationGrouping(@NonNull Context context) {
        file = new File(MRGSFileManager.getWritableAppPath(context), FILE_NAME);
        // Read only here; afterwards the map is the source of truth and the file is only written.
        groups = load(file);
    }

    @NonNull
    public static synchronized MRGSPushNotificationGrouping instance(@NonNull Context context) {
        if (instance == null) {
            // Prefers the application context, so a passed activity or receiver context is not
            // kept alive by the singleton.
            instance = new MRGSPushNotificationGrouping(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Adds the notification to its group; a notification already in the group is replaced. Group
     * 0 (no group) keeps nothing.
     */
    public synchronized void add(int groupId, int notificationId, @Nullable MRGSMap developerPayload, @Nullable String message) {
        // Group 0 is never stored, so every query for group 0 finds no entries.
        if (groupId == 0) {
            return;
        }
        // String keys, because the map is saved as JSON and loaded back through MRGSJson.
        final String key = String.valueOf(groupId);
        MRGSList entries = entries(groupId);
        if (entries == null) {
            entries = new MRGSList();
            groups.put(key, entries);
        }
        // Null message and payload are stored as "" and an empty map, so the readers below never
        // meet nulls from this path.
        final MRGSMap entry = new MRGSMap()
                .addObject(KEY_ID, notificationId)
                .addObject(KEY_MESSAGE, message != null ? message : "")
                .addObject(KEY_PAYLOAD, developerPayload != null ? developerPayload : new MRGSMap());
        // Replacing in place keeps the arrival order. For example, add(5, 10) then add(5, 11)
        // gives [10, 11]; the group is visible and posted under 10. A repeated add(5, 10)
        // overwrites index 0, and 10 stays the group's id.
        int index = indexOf(entries, notificationId);
        if (index >= 0) {
            entries.set(index, entry);
        } else {
            entries.add(entry);
        }
        // Every change rewrites the whole file.
        save();
    }

    /**
     * True when the group is shown as one notification: two or more notifications in a group.
     */
    public synchronized boolean isGroupVisible(int groupId) {
        final MRGSList entries = entries(groupId);
        // One entry is shown on its own; only the second one turns the group into a combined
        // notification.
        return groupId != 0 && entries != null && entries.size() > 1;
    }

    /**
     * The id the group's notification is posted under: the id of its first notification (the
     * group id while the group is empty).
     */
    public synchronized int getNotificationId(int groupId) {
        final MRGSList entries = entries(groupId);
        if (entries == null || entries.isEmpty()) {
            // For example, getNotificationId(7) with nothing stored for group 7 returns 7.
            return groupId;
        }
        // Returns 0 when the first entry has no numeric id.
        return idOf(entries.get(0));
    }

    /**
     * The messages of the group, in arrival order; empty for group 0 or an unknown group.
     */
    @NonNull
    public synchronized List<String> getGroupMessages(int groupId) {
        final List<String> messages = new ArrayList<>();
        final MRGSList entries = entries(groupId);
        if (entries != null) {
            for (Object entry : entries) {
                final Object message = ((MRGSMap) entry).get(KEY_MESSAGE);
                // A missing message becomes "", so the list keeps one element per entry.
                messages.add(message != null ? message.toString() : "");
            }
        }
        return messages;
    }

    /**
     * The game's payloads of the group's notifications, in arrival order.
     */
    @NonNull
    synchronized List<MRGSMap> getGroupPayloads(int groupId) {
        final List<MRGSMap> payloads = new ArrayList<>();
        final MRGSList entries = entries(groupId);
        if (entries != null) {
            for (Object entry : entries) {
                final Object payload = ((MRGSMap) entry).get(KEY_PAYLOAD);
                // Anything other than a map, including a missing payload, becomes an empty map, so
                // the list stays aligned with getGroupMessages.
                payloads.add(payload instanceof MRGSMap ? (MRGSMap) payload : new MRGSMap());
            }
        }
        return payloads;
    }

    /**
     * Ends the group (its notification was tapped or dismissed).
     */
    synchronized void clear(int groupId) {
        // remove returns non-null only for an existing group, so clearing an unknown group leaves
        // the file untouched.
        if (groups.remove(String.valueOf(groupId)) != null) {
            MRGSLog.d(TAG + " group " + groupId + " cleared");
            save();
        }
    }

    @Nullable
    private MRGSList entries(int groupId) {
        final Object entries = groups.get(String.valueOf(groupId));
        // A value that is not a list, as an edited file could hold, counts as no group; add then
        // replaces it with a new list.
        return entries instanceof MRGSList ? (MRGSList) entries : null;
    }

    private static int indexOf(@NonNull MRGSList entries, int notificationId) {
        for (int i = 0; i < entries.size(); i++) {
            if (idOf(entries.get(i)) == notificationId) {
                return i;
            }
        }
        return -1;
    }

    private static int idOf(Object entry) {
        final Object id = entry instanceof MRGSMap ? ((MRGSMap) entry).get(KEY_ID) : null;
        // Any Number is accepted and narrowed to int; a missing or non-numeric id counts as 0.
        return id instanceof Number ? ((Number) id).intValue() : 0;
    }

    private void save() {
        // The map is saved as JSON in UTF-8, the same encoding load reads back.
        MRGSFileManager.writeFile(MRGSJson.stringWithMap(groups).getBytes(StandardCharsets.UTF_8), file);
    }

    @NonNull
    private static MRGSMap load(@NonNull File file) {
        final byte[] data = MRGSFileManager.readFile(file);
        // A missing file gives empty groups.
        if (data == null) {
            return new MRGSMap();
        }
        final MRGSMap map = MRGSJson.mapWithString(new String(data, StandardCharsets.UTF_8));
        // An unreadable file is logged and treated as empty; the next save overwrites it.
        if (map == null) {
            MRGSLog.error(TAG + " could not read " + file);
            return new MRGSMap();
        }
        return map;
    }
}
