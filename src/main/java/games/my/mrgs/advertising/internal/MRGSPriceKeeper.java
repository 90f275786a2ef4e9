/*
 * Keeps advertising prices for the whole process: the last price loaded for each ad id, a backup
 * taken from the last removed price, and a running USD average. The average is persisted in shared
 * preferences once `prepare` has run; before that, `addPrice` only updates it in memory.
 * `finAnyPrice` picks a stored price, preferring ids that contain "video". Otherwise it falls back
 * to the backup, then to the average, and returns null when none of these exists. Map access and
 * the average update are synchronized on the map.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.HashMap;
import java.util.Map;

final class MRGSPriceKeeper {
    private static final String DEFAULT_CURRENCY = "USD";
    private static final String SAVED_AVERAGE_PRICE_KEY = "advertising_saved_average_price";

    private final Map<String, MRGSPair<Double, String>> prices = new HashMap<>(); // ad id -> price, currency

    /**
     * Replaced by `removePrice` with the price of the ad just removed.
     */
    private MRGSPair<Double, String> backupPrice = null;
    private static MRGSPriceKeeper instance;
    private SharedPreferences preferences;
    double savedAveragePrice = 0.0f;

    private MRGSPriceKeeper() {
    }

    public static MRGSPriceKeeper getInstance() {
        // Reads the field once without locking, then checks again under the class lock, so only
        // one instance is created.
        MRGSPriceKeeper localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSPriceKeeper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSPriceKeeper();
                }
            }
        }
        return localInstance;
    }

    public void addPrice(double price, String currency, String adId) {
        // Zero and negative prices are ignored entirely: not stored and not averaged.
        if (price > 0) {
            synchronized (prices) {
                prices.put(adId, new MRGSPair<>(price, currency));
                if (currency.equals(DEFAULT_CURRENCY)) {
                    // Each new USD price counts for half, so recent prices weigh more. Example:
                    // 2.0 gives 2.0, then 4.0 gives 3.0, then 1.0 gives 2.0.
                    savedAveragePrice = savedAveragePrice <= 0.0f ? price : (savedAveragePrice + price) / 2;
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putFloat(SAVED_AVERAGE_PRICE_KEY, (float) savedAveragePrice);
                        editor.apply();
                    }
                }
            }
        }
    }

    public MRGSPair<Double, String> finAnyPrice() {
        synchronized (prices) {
            if (prices.isEmpty()) {
                // With nothing stored, falls back to the backup, then the average, either of which
                // may be null.
                return backupPrice != null ? backupPrice : getAveragePrice();
            }
            String foundKey = null;
            // Without a "video" key, the first non-null key in hash map iteration order is used,
            // which depends on how the keys hash.
            for (String key : prices.keySet()) {
                //some ads may have null data
                if (key == null) {
                    continue;
                }
                if (foundKey == null) {
                    foundKey = key;
                }
                //prefer video price if it exists
                if (key.contains("video")) {
                    foundKey = key;
                    break;
                }
            }
            if (foundKey == null) {
                return backupPrice != null ? backupPrice : getAveragePrice();
            }
            MRGSPair<Double, String> foundPrice = prices.get(foundKey);
            return foundPrice != null ? foundPrice : (backupPrice != null ? backupPrice : getAveragePrice());
        }
    }

    public void removePrice(String adId) {
        synchronized (prices) {
            // Only a price that was actually stored replaces the backup; an unknown id leaves the
            // previous backup in place.
            MRGSPair<Double, String> backupPrice = prices.remove(adId);
            if (backupPrice != null) {
                this.backupPrice = backupPrice;
            }
        }
    }

    public void prepare(Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        // Saved as a float, so the average reloads at float precision.
        savedAveragePrice = preferences.getFloat(SAVED_AVERAGE_PRICE_KEY, 0.0f);
    }

    private MRGSPair<Double, String> getAveragePrice() {
        // Null when no positive average has been recorded.
        return savedAveragePrice > 0.0f ? new MRGSPair<>(savedAveragePrice, DEFAULT_CURRENCY) : null;
    }
}
