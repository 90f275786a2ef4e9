/*
 * Persists the on/off switch for each notification type and the last start icons in SDK user
 * defaults. The switches are cached in a map guarded by the instance lock and written through on
 * every change. restoreState resets the cache and rereads types 2 and 3 under a new default; other
 * types are read on first query. The icon accessors bypass the cache and the lock and go straight
 * to user defaults.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;

import java.util.HashMap;
import java.util.Map;

/**
 * What the notification center keeps across starts, in the SDK's user defaults: which
 * notification types are on (2 local, 3 server) and the last icons given at start.
 * <p>
 * A type never switched on or off follows the default given to restoreState.
 */
final class NotificationCenterState {

    private static final String KEY_PREFIX = "games.my.mrgs.notifications.";
    private static final String ENABLED_KEY_PREFIX = KEY_PREFIX + "enabled_type_";
    private static final String SMALL_ICON_KEY = KEY_PREFIX + "small_icon";
    private static final String LARGE_ICON_KEY = KEY_PREFIX + "large_icon";

    /**
     * Stored per type: 1 on, 0 off; a missing entry means never switched.
     */
    private static final int NOT_SET = -1;

    /**
     * Cache of types read or switched since the last restoreState; the user defaults stay
     * authoritative.
     */
    private final Map<Integer, Boolean> enabled = new HashMap<>();

    /**
     * Only read inside synchronized methods; readType relies on restoreState having set it first.
     */
    private volatile boolean enabledByDefault = true;

    /**
     * Reads the stored switches. Types never switched count as on when enabledByDefault is true,
     * as off otherwise (push start deferred on Android 13 and later: nothing is on until the game
     * turns it on).
     */
    synchronized void restoreState(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
        // Clearing makes a changed default apply to every type that was never switched.
        enabled.clear();
        for (int type : new int[]{2, 3}) {
            readType(type);
        }
    }

    synchronized void enableNotifications(int type) {
        setEnabled(type, true);
    }

    synchronized void disableNotifications(int type) {
        setEnabled(type, false);
    }

    synchronized boolean isNotificationsEnabled(int type) {
        Boolean value = enabled.get(type);
        if (value == null) {
            // A type other than 2 or 3 is read and cached on its first query.
            value = readType(type);
        }
        return value;
    }

    void setSmallIcon(@Nullable String icon) {
        MRGS.setUserDefaults(SMALL_ICON_KEY, icon);
    }

    @Nullable
    String getSmallIcon() {
        return MRGS.getUserDefaults(SMALL_ICON_KEY, null);
    }

    void setLargeIcon(@Nullable String icon) {
        MRGS.setUserDefaults(LARGE_ICON_KEY, icon);
    }

    @Nullable
    String getLargeIcon() {
        return MRGS.getUserDefaults(LARGE_ICON_KEY, null);
    }

    private boolean readType(int type) {
        final int stored = MRGS.getUserDefaults(ENABLED_KEY_PREFIX + type, NOT_SET);
        // Stored -1 takes the default, stored 1 is on, and any other value such as 0 or 2 is off.
        // For example, with default false and nothing stored, a type is off.
        final boolean value = stored == NOT_SET ? enabledByDefault : stored == 1;
        enabled.put(type, value);
        return value;
    }

    private void setEnabled(int type, boolean value) {
        enabled.put(type, value);
        // Written through at once, so a switch survives the process even without a restoreState.
        MRGS.setUserDefaults(ENABLED_KEY_PREFIX + type, value ? 1 : 0);
    }
}
