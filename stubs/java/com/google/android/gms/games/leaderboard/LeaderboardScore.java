package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' LeaderboardScore: one player's ranked score.
 */
public interface LeaderboardScore {

    /** 1 for the best score; equal scores share a rank. */
    long getRank();

    /** The rank as shown, e.g. "1st". */
    String getDisplayRank();

    long getRawScore();

    /** The score as shown, e.g. "1,234". */
    String getDisplayScore();
}
