/*
 * Saves the most recently loaded rewarded-ad description as one JSON string in a private
 * SharedPreferences file, and reads it back as an MRGSAdInfo.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class Storage {
    private static final String PREF_NAME = "games.my.mrgs.ironsource";
    /**
     * Only one key is used, so each write replaces the previous ad.
     */
    private static final String KEY_LAST_LOADED_REWARDED_AD = "last_loaded_rewarded_video";

    private final Context context;

    Storage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void writeRewardedAd(MRGSAdInfo adInfo) {
        try {
            SharedPreferences prefs = getPrefs();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this sees the new value.
            prefs.edit().putString(KEY_LAST_LOADED_REWARDED_AD, adInfo.toJson().toString()).apply();
        } catch (JSONException e) {
            MRGSLog.error("MRGSIronSource, couldn't save the last loaded rewarded video: " + e);
        }
    }

    public MRGSAdInfo readRewardedAd() {
        SharedPreferences prefs = getPrefs();
        String adInfo = prefs.getString(KEY_LAST_LOADED_REWARDED_AD, "");
        // Returns null when nothing has been stored; unparsable JSON below is logged and also
        // yields null.
        if (MRGSStringUtils.isEmpty(adInfo)) return null;
        try {
            return new MRGSAdInfo(new JSONObject(adInfo));
        } catch (JSONException e) {
            MRGSLog.error("MRGSIronSource, couldn't load the last loaded rewarded video: " + e);
        }
        return null;
    }
}
