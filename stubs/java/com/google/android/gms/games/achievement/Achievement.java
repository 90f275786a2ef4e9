package com.google.android.gms.games.achievement;

/**
 * Stand-in for Play Games' Achievement: an achievement as it was when loaded.
 */
public interface Achievement {

    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    String getName();

    String getDescription();

    /** TYPE_STANDARD or TYPE_INCREMENTAL. */
    int getType();

    /** STATE_UNLOCKED, STATE_REVEALED or STATE_HIDDEN. */
    int getState();

    /** Only for TYPE_INCREMENTAL; a standard achievement throws IllegalStateException. */
    int getCurrentSteps();

    /** Only for TYPE_INCREMENTAL; a standard achievement throws IllegalStateException. */
    int getTotalSteps();
}
