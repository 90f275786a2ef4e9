/*
 * Keeps the unique ids of shown campaigns in an insertion-ordered set, oldest first, trimmed to
 * MAX_SIZE. The set is stored as a JSON array string in its own preferences file. Every public
 * method is synchronized and calls restore() first. restore() loads the saved list lazily, the
 * first time MRGService has an application context, and merges the ids already held in memory
 * after it. saveCampaign writes the whole list back after each change; the other methods only
 * read.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Remembers the campaigns shown on this device, so that one already shown is neither asked for
 * again nor accepted when the server offers it. A campaign is kept under its unique id (the plain
 * id, or "id.bidId-adtech" for an ad-tech bid, see MRGSAdvertisingUtils.getUniqueId). The newest
 * MAX_SIZE entries are kept in the shared preferences; before the service has a context they are
 * kept in memory only.
 */
public final class AdvertHistoryManager {

    private static final String PREFERENCES = "MRGSAdvertisingHistory";
    private static final String KEY_SHOWN = "shown_campaigns";
    private static final int MAX_SIZE = 100;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built manager to
     * other threads.
     */
    private static volatile AdvertHistoryManager instance;

    private final LinkedHashSet<String> shown = new LinkedHashSet<>();
    /**
     * Null until restore finds a context. While it is null, save does nothing, so ids recorded
     * earlier live only in memory until a later saveCampaign writes them.
     */
    private SharedPreferences preferences;

    private AdvertHistoryManager() {
    }

    public static AdvertHistoryManager getInstance() {
        AdvertHistoryManager local = instance;
        if (local == null) {
            synchronized (AdvertHistoryManager.class) {
                local = instance;
                if (local == null) {
                    instance = local = new AdvertHistoryManager();
                }
            }
        }
        return local;
    }

    /**
     * Records the campaign as shown. Showing it again moves it to the newest place.
     */
    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign == null || campaign.getId() == null) {
            return;
        }
        restore();
        final String id = MRGSAdvertisingUtils.getUniqueId(campaign);
        // Removing first makes a repeated id move to the end; without it, LinkedHashSet keeps the
        // id in its first place.
        shown.remove(id);
        shown.add(id);
        // Drops ids from the front (the oldest) until the size is MAX_SIZE. E.g. with 100 ids
        // stored, a new id makes 101 and the first id goes.
        final Iterator<String> oldest = shown.iterator();
        while (shown.size() > MAX_SIZE && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        save();
        MRGSLog.vp("AdvertHistoryManager campaign " + id + " shown");
    }

    public synchronized boolean isShown(MRGSAdvertisingCampaign campaign) {
        if (campaign == null || campaign.getId() == null) {
            return false;
        }
        restore();
        return shown.contains(MRGSAdvertisingUtils.getUniqueId(campaign));
    }

    /**
     * The unique ids of the shown campaigns, oldest first.
     */
    public synchronized List<String> getShownCampaigns() {
        restore();
        return new ArrayList<>(shown);
    }

    /**
     * Reads the saved history once a context is there; what was recorded in memory before stays.
     */
    private void restore() {
        if (preferences != null) {
            return;
        }
        final Context context = MRGService.getAppContext();
        if (context == null) {
            return;
        }
        preferences = MRGSSharedPreferences.newInstance(context, PREFERENCES);
        final String saved = preferences.getString(KEY_SHOWN, null);
        // With nothing saved yet, the in-memory ids stay as they are.
        if (saved == null) {
            return;
        }
        final LinkedHashSet<String> restored = new LinkedHashSet<>();
        try {
            final JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                final String id = array.optString(i, null);
                if (id != null) {
                    restored.add(id);
                }
            }
        } catch (JSONException e) {
            // A damaged value is logged, and the ids read before the error are kept; the next save
            // overwrites the stored value.
            MRGSLog.error("AdvertHistoryManager can not read the saved history", e);
        }
        // Saved ids come first and in-memory ids after, so ids recorded before the context existed
        // count as newest. An id in both keeps its saved place.
        restored.addAll(shown);
        shown.clear();
        shown.addAll(restored);
    }

    private void save() {
        if (preferences == null) {
            return;
        }
        final JSONArray array = new JSONArray();
        for (String id : shown) {
            array.put(id);
        }
        preferences.edit().putString(KEY_SHOWN, array.toString()).apply();
    }
}
