/*
 * A detached copy of the watch history that can be sent as an MRGSList of maps, in the source
 * map's iteration order. Changes to HistoryManager after from is called do not reach it.
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The watch history as a slider request carries it: one entry per slider opened,
 * {"roller_id": "12", "campaigns": ["3", "5"]}, oldest first.
 */
public final class WatchHistory {

    static final String J_ROLLER_ID = "roller_id";
    static final String J_CAMPAIGNS = "campaigns";

    private final Map<String, List<String>> showedAdverts;

    private WatchHistory(Map<String, List<String>> showedAdverts) {
        this.showedAdverts = showedAdverts;
    }

    /**
     * @param showedAdverts slider id to the campaign ids watched in it, as HistoryManager gives
     *                      it; null is an empty history
     */
    @NonNull
    public static WatchHistory from(@Nullable Map<String, List<String>> showedAdverts) {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        if (showedAdverts != null) {
            for (Map.Entry<String, List<String>> roller : showedAdverts.entrySet()) {
                // A LinkedHashMap keeps the source order, and a null campaign list becomes an
                // empty one, so toMRGSList never meets a null.
                copy.put(roller.getKey(), roller.getValue() == null
                        ? new ArrayList<>() : new ArrayList<>(roller.getValue()));
            }
        }
        return new WatchHistory(copy);
    }

    @NonNull
    public MRGSList toMRGSList() {
        MRGSList list = new MRGSList(showedAdverts.size());
        for (Map.Entry<String, List<String>> roller : showedAdverts.entrySet()) {
            MRGSList campaigns = new MRGSList(roller.getValue().size());
            campaigns.addAll(roller.getValue());
            // Example: "12" → ["3", "5"] becomes {"roller_id": "12", "campaigns": ["3", "5"]}.
            list.add(new MRGSMap(J_ROLLER_ID, roller.getKey()).addObject(J_CAMPAIGNS, campaigns));
        }
        return list;
    }
}
