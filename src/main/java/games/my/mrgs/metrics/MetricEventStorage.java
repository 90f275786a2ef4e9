/*
 * Holds pending metric events in memory and, after each change, mirrors the whole list into
 * private shared preferences as one JSON array string. The constructor restores the list from that
 * string. addEvent, getCount and readAndClear share the instance lock, so a read-and-clear can't
 * lose an event added at the same time.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the metric events not yet sent, in the app's preferences, so they outlive a restart.
 */
final class MetricEventStorage {

    private static final String PREFERENCES_NAME = "games.my.mrgs.metrics";
    private static final String EVENTS_KEY = "events";

    private final SharedPreferences preferences;
    private final List<MetricEvent> events = new ArrayList<>();

    MetricEventStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String stored = preferences.getString(EVENTS_KEY, null);
        if (stored != null) {
            try {
                final JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    events.add(MetricEvent.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // Events parsed before the bad entry stay in the list; only the rest are dropped.
                MRGSLog.error("MetricEventStorage: stored events dropped, cause: " + e);
            }
        }
    }

    synchronized void addEvent(MetricEvent event) {
        events.add(event);
        save();
    }

    synchronized int getCount() {
        return events.size();
    }

    /**
     * Returns the stored events in the order they were added and removes them from storage.
     */
    synchronized List<MetricEvent> readAndClear() {
        final List<MetricEvent> result = new ArrayList<>(events);
        events.clear();
        // The empty list is saved at once, so cleared events are not restored after a restart even
        // if sending them later fails.
        save();
        return result;
    }

    private void save() {
        final JSONArray array = new JSONArray();
        try {
            for (MetricEvent event : events) {
                array.put(event.toJson());
            }
        } catch (JSONException e) {
            MRGSLog.error("MetricEventStorage: events not saved, cause: " + e);
            // After a failed conversion the string saved earlier stays as it was, so storage can
            // lag behind the list in memory.
            return;
        }
        preferences.edit().putString(EVENTS_KEY, array.toString()).apply();
    }
}
