package com.google.android.gms.games.leaderboard;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games' LeaderboardScoreBuffer: a page of ranked scores, best first. The
 * stand-in remembers which ranks it shows so loadMoreScores can extend it.
 */
public final class LeaderboardScoreBuffer {

    /**
     * A plain copied list, unlike Play Games' DataBuffer, which needs release().
     */
    private final List<LeaderboardScore> scores;

    /** Built by PlayGamesStandIn. */
    public LeaderboardScoreBuffer(@NonNull List<LeaderboardScore> scores) {
        this.scores = new ArrayList<>(scores);
    }

    public int getCount() {
        return scores.size();
    }

    @NonNull
    public LeaderboardScore get(int position) {
        return scores.get(position);
    }
}
