package com.google.android.gms.games.leaderboard;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games' LeaderboardBuffer: the leaderboards one load answered.
 */
public final class LeaderboardBuffer {

    /**
     * A plain copied list, unlike Play Games' DataBuffer, which needs release().
     */
    private final List<Leaderboard> leaderboards;

    /** Built by the stand-in's LeaderboardsClient. */
    public LeaderboardBuffer(@NonNull List<Leaderboard> leaderboards) {
        this.leaderboards = new ArrayList<>(leaderboards);
    }

    public int getCount() {
        return leaderboards.size();
    }

    @NonNull
    public Leaderboard get(int position) {
        return leaderboards.get(position);
    }
}
