/*
 * Wraps one shared preferences file with four keys: the layout version, the last loaded slider as
 * JSON, its save time, and the shown slider as JSON. Every method first asks preferences() for the
 * file and returns early or returns empty when it is null. Writes use apply. updateStorage is
 * expected to run before the other reads, so that data in another layout is cleared first.
 */
package games.my.mrgs.showcase.internal.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * Keeps, in the application's shared preferences, the last slider loaded from the server (with
 * the time it was saved) and the slider shown to the user. The shown slider collects every
 * campaign shown under its id, so a campaign once watched does not count as new again. Without a
 * context (the service not started) nothing is read or kept.
 */
public class ShowcaseStorage {

    private static final String TAG = "ShowcaseStorage";

    private static final String PREFERENCES = "MRGSShowcaseStorage";
    private static final String KEY_VERSION = "version";
    private static final String KEY_LAST_LOADED = "last_loaded_roller_ads";
    private static final String KEY_TIMESTAMP = "last_loaded_timestamp";
    private static final String KEY_SHOWED = "showed_roller_ads";

    /**
     * The layout of the stored values; data saved under another version is dropped.
     */
    private static final int STORAGE_VERSION = 1;

    private final Context context;
    private SharedPreferences preferences;

    public ShowcaseStorage(@Nullable Context context) {
        this.context = context;
    }

    /**
     * Brings the stored data to the current layout: data of another version, or none, is removed
     * and the current version recorded.
     */
    public void updateStorage() {
        SharedPreferences prefs = preferences();
        if (prefs == null) return;
        // A missing version reads as 0, so an empty file also takes the clear branch and gets the
        // version written.
        int version = prefs.getInt(KEY_VERSION, 0);
        if (version != STORAGE_VERSION) {
            MRGSLog.vp(TAG + " storage version " + version + " replaced by " + STORAGE_VERSION);
            // clear removes every key, including both stored sliders, before the version is
            // written back.
            prefs.edit().clear().putInt(KEY_VERSION, STORAGE_VERSION).apply();
        }
    }

    /**
     * Null when nothing was saved or the saved text cannot be read.
     */
    @Nullable
    public RollerAds readLastLoadedRollerAds() {
        SharedPreferences prefs = preferences();
        if (prefs == null) return null;
        MRGSMap map = MRGSJson.mapWithString(prefs.getString(KEY_LAST_LOADED, null));
        // A null map means there is nothing to return.
        if (map == null) return null;
        try {
            // A RuntimeException from building the slider is logged and read as no slider.
            return RollerAds.fromMRGSMap(map);
        } catch (RuntimeException e) {
            MRGSLog.error(TAG + " last loaded slider cannot be read", e);
            return null;
        }
    }

    /**
     * Saves the slider with the current time, which readTimestamp gives back.
     */
    public void saveLastLoadedRollerAds(@Nullable RollerAds rollerAds) {
        SharedPreferences prefs = preferences();
        if (prefs == null || rollerAds == null) return;
        // Both values go in one edit, so the slider and its save time change together.
        prefs.edit()
                .putString(KEY_LAST_LOADED, MRGSJson.stringWithMap(rollerAds.toMRGSMap()))
                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                .apply();
    }

    /**
     * When the last loaded slider was saved, in milliseconds; 0 when none is.
     */
    public long readTimestamp() {
        SharedPreferences prefs = preferences();
        return prefs == null ? 0L : prefs.getLong(KEY_TIMESTAMP, 0L);
    }

    public void clearLastLoadedRollerAds() {
        SharedPreferences prefs = preferences();
        if (prefs == null) return;
        prefs.edit().remove(KEY_LAST_LOADED).remove(KEY_TIMESTAMP).apply();
    }

    /**
     * Records the slider's campaigns as shown. For the slider already recorded the campaigns are
     * added to those shown before; another slider replaces it. A null slider is ignored.
     */
    public void saveShowedRollerAds(@Nullable RollerAds rollerAds) {
        SharedPreferences prefs = preferences();
        if (prefs == null || rollerAds == null) return;
        RollerAdsEntity entity = RollerAdsEntity.from(rollerAds);
        RollerAdsEntity saved = readShowedEntity(prefs);
        // Only a slider with the same id is merged. A different slider replaces the stored one,
        // and the campaigns shown in the old one are lost.
        if (saved != null && saved.getId().equals(entity.getId())) {
            entity = saved.merge(entity);
        }
        prefs.edit().putString(KEY_SHOWED, MRGSJson.stringWithMap(entity.toMRGSMap())).apply();
    }

    /**
     * The campaigns shown of the slider with this id, or null when that slider was never shown.
     */
    @Nullable
    public RollerAds readShowedRollerAds(String id) {
        SharedPreferences prefs = preferences();
        if (prefs == null) return null;
        RollerAdsEntity saved = readShowedEntity(prefs);
        // A null id never equals the stored one, so it gives null.
        if (saved == null || !saved.getId().equals(id)) return null;
        return RollerAds.fromRollerAdsEntity(saved);
    }

    /**
     * Forgets the sliders loaded and shown; the storage version stays.
     */
    public void reset() {
        SharedPreferences prefs = preferences();
        if (prefs == null) return;
        // Unlike updateStorage, this clears whatever the stored version is.
        prefs.edit().clear().putInt(KEY_VERSION, STORAGE_VERSION).apply();
    }

    @Nullable
    private RollerAdsEntity readShowedEntity(SharedPreferences prefs) {
        return RollerAdsEntity.fromMRGSMap(MRGSJson.mapWithString(prefs.getString(KEY_SHOWED, null)));
    }

    /**
     * Opened on first use, from the given context or else the service's.
     */
    @Nullable
    private synchronized SharedPreferences preferences() {
        // If no context is available yet, the field stays null and the next call tries again.
        // Being synchronized keeps two threads from opening it twice.
        if (preferences == null) {
            Context source = context != null ? context : MRGService.getAppContext();
            if (source != null) {
                preferences = MRGSSharedPreferences.newInstance(source, PREFERENCES);
            }
        }
        return preferences;
    }
}
