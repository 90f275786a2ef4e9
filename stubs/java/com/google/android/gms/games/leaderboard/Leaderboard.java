package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' Leaderboard: a leaderboard's metadata.
 */
public interface Leaderboard {

    String getLeaderboardId();

    String getDisplayName();

    /** 1 when larger scores are better (SCORE_ORDER_LARGER_IS_BETTER), 0 when smaller are. */
    int getScoreOrder();
}
