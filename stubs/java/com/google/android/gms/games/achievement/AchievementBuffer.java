package com.google.android.gms.games.achievement;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games' AchievementBuffer: the achievements one load answered.
 */
public final class AchievementBuffer {

    /**
     * A plain copied list, unlike Play Games' DataBuffer, which needs release().
     */
    private final List<Achievement> achievements;

    /** Built by the stand-in's AchievementsClient. */
    public AchievementBuffer(@NonNull List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return achievements.size();
    }

    @NonNull
    public Achievement get(int position) {
        return achievements.get(position);
    }
}
