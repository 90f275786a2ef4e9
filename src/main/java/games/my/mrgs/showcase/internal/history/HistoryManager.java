/*
 * Keeps one process-wide history as an ordered map from slider id to watched campaign ids. Every
 * public method holds the lock, calls restore to pick up the saved copy once a context exists,
 * then changes the map through entry and writes it back with save. entry moves a slider to the
 * newest place and trims the oldest ones, so the order of calls decides what is kept.
 */
package games.my.mrgs.showcase.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers what the user watched in the showcase: the sliders opened and, for each, the
 * campaigns shown in it. The history goes with every slider request (see WatchHistory), so the
 * server can tell watched campaigns from new ones. The newest MAX_ROLLERS sliders are kept in the
 * shared preferences; before the service has a context they are kept in memory only.
 */
public final class HistoryManager {

    private static final String TAG = "ShowcaseHistory";
    private static final String PREFERENCES = "MRGSShowcaseHistory";
    private static final String KEY_SHOWED = "showed_adverts";
    private static final String J_ROLLER_ID = "id";
    private static final String J_CAMPAIGNS = "campaigns";
    /**
     * Example: with 20 sliders stored, opening a 21st drops the oldest.
     */
    private static final int MAX_ROLLERS = 20;

    /**
     * volatile so the double-checked getInstance sees a fully built object without taking the lock
     * each time.
     */
    private static volatile HistoryManager instance;

    /**
     * Slider id to the ids of its campaigns watched, oldest slider first.
     */
    private final LinkedHashMap<String, LinkedHashSet<String>> showed = new LinkedHashMap<>();
    private SharedPreferences preferences;

    private HistoryManager() {
    }

    public static HistoryManager getInstance() {
        HistoryManager local = instance;
        if (local == null) {
            synchronized (HistoryManager.class) {
                local = instance;
                if (local == null) {
                    instance = local = new HistoryManager();
                }
            }
        }
        return local;
    }

    /**
     * The slider was opened; it becomes the newest entry of the history.
     */
    public synchronized void saveRoller(String rollerId) {
        if (rollerId == null) return;
        restore();
        // Opening an already known slider keeps its campaigns and moves it to the newest place.
        entry(rollerId);
        save();
        MRGSLog.vp(TAG + " slider " + rollerId + " shown");
    }

    /**
     * The campaign was shown in the slider; it is not new any more.
     */
    public synchronized void saveCampaign(String rollerId, String campaignId) {
        if (rollerId == null || campaignId == null) return;
        restore();
        entry(rollerId).add(campaignId);
        save();
        MRGSLog.vp(TAG + " campaign " + campaignId + " of slider " + rollerId + " watched");
    }

    /**
     * A copy of the history: slider id to the campaign ids watched in it, oldest first.
     */
    @NonNull
    public synchronized Map<String, List<String>> getShowedAdverts() {
        // Copies the sets into new lists, so callers cannot change the history.
        restore();
        Map<String, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashSet<String>> roller : showed.entrySet()) {
            copy.put(roller.getKey(), new ArrayList<>(roller.getValue()));
        }
        return copy;
    }

    /**
     * The slider's entry moved to the newest place; the oldest sliders beyond MAX_ROLLERS are
     * dropped.
     */
    private LinkedHashSet<String> entry(String rollerId) {
        // Removing and putting again moves the key to the end of the insertion order.
        LinkedHashSet<String> campaigns = showed.remove(rollerId);
        if (campaigns == null) {
            campaigns = new LinkedHashSet<>();
        }
        showed.put(rollerId, campaigns);
        Iterator<String> oldest = showed.keySet().iterator();
        // The iterator is made after the put. Since the new entry is last, trimming only reaches
        // it if MAX_ROLLERS were 0.
        while (showed.size() > MAX_ROLLERS && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        return campaigns;
    }

    /**
     * Reads the saved history once a context is there; what was recorded in memory before is
     * added to it as newer.
     */
    private void restore() {
        // A non-null preferences means the saved history was already read.
        if (preferences != null) return;
        Context context = MRGService.getAppContext();
        // With no context, the history stays in memory, and save also does nothing because
        // preferences is still null.
        if (context == null) return;
        preferences = MRGSSharedPreferences.newInstance(context, PREFERENCES);
        String saved = preferences.getString(KEY_SHOWED, null);
        // With no saved text, the in-memory entries are kept as they are.
        if (saved == null) return;

        // The in-memory entries are set aside, the saved ones are loaded as older, and the
        // set-aside ones are re-added through entry. That moves them to the newest place, merges
        // their campaign sets and trims the total.
        LinkedHashMap<String, LinkedHashSet<String>> recorded = new LinkedHashMap<>(showed);
        showed.clear();
        try {
            JSONArray rollers = new JSONArray(saved);
            for (int i = 0; i < rollers.length(); i++) {
                JSONObject roller = rollers.optJSONObject(i);
                // Objects without an id are skipped.
                if (roller == null || roller.isNull(J_ROLLER_ID)) continue;
                LinkedHashSet<String> campaigns = new LinkedHashSet<>();
                JSONArray ids = roller.optJSONArray(J_CAMPAIGNS);
                if (ids != null) {
                    for (int j = 0; j < ids.length(); j++) {
                        if (!ids.isNull(j)) {
                            campaigns.add(ids.optString(j));
                        }
                    }
                }
                showed.put(roller.optString(J_ROLLER_ID), campaigns);
            }
        } catch (JSONException e) {
            MRGSLog.error(TAG + " saved history cannot be read", e);
        }
        for (Map.Entry<String, LinkedHashSet<String>> roller : recorded.entrySet()) {
            entry(roller.getKey()).addAll(roller.getValue());
        }
    }

    /**
     * The whole history is rewritten as one JSON array, oldest first.
     */
    private void save() {
        if (preferences == null) return;
        JSONArray rollers = new JSONArray();
        try {
            for (Map.Entry<String, LinkedHashSet<String>> roller : showed.entrySet()) {
                rollers.put(new JSONObject()
                        .put(J_ROLLER_ID, roller.getKey())
                        .put(J_CAMPAIGNS, new JSONArray(roller.getValue())));
            }
        } catch (JSONException e) {
            MRGSLog.error(TAG + " history cannot be saved", e);
            return;
        }
        preferences.edit().putString(KEY_SHOWED, rollers.toString()).apply();
    }
}
