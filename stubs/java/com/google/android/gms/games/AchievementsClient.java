/*
 * Contacts no server and queues nothing for a later sync: each call reads or changes
 * PlayGamesStandIn at once.
 */
package com.google.android.gms.games;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games' AchievementsClient: the player's achievements in PlayGamesStandIn. The
 * fire-and-forget calls (unlock, increment) change them at once; tasks complete on the main looper.
 * While the app is not signed in the fire-and-forget calls do nothing and tasks fail with
 * SIGN_IN_REQUIRED (4).
 */
public class AchievementsClient {

    private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    AchievementsClient() {
    }

    /** All achievements as they are now (forceReload makes no difference: data is always fresh). */
    @NonNull
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final AchievementBuffer buffer = new AchievementBuffer(PlayGamesStandIn.achievementSnapshots());
        return PlayGamesStandIn.completeOnMainLooper(new AnnotatedData<>(buffer), null);
    }

    /** The Play Games achievements screen. */
    @NonNull
    public Task<Intent> getAchievementsIntent() {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final Intent intent = new Intent(ACTION_VIEW_ACHIEVEMENTS);
        intent.setPackage("com.google.android.play.games");
        return PlayGamesStandIn.completeOnMainLooper(intent, null);
    }

    public void unlock(@NonNull String id) {
        if (PlayGamesStandIn.isSignedIn()) {
            PlayGamesStandIn.unlock(id);
        }
    }

    /** Fails with STATUS_ACHIEVEMENT_UNKNOWN (3001) for an unknown id. */
    @NonNull
    public Task<Void> revealImmediate(@NonNull String id) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final ApiException error = PlayGamesStandIn.reveal(id);
        return PlayGamesStandIn.completeOnMainLooper(null, error);
    }

    public void increment(@NonNull String id, int numSteps) {
        if (PlayGamesStandIn.isSignedIn()) {
            PlayGamesStandIn.increment(id, numSteps);
        }
    }

    /**
     * Answers whether the achievement is unlocked afterwards; fails with STATUS_ACHIEVEMENT_UNKNOWN
     * (3001) or, for a standard achievement, STATUS_ACHIEVEMENT_NOT_INCREMENTAL (3002).
     */
    @NonNull
    public Task<Boolean> setStepsImmediate(@NonNull String id, int numSteps) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final Object result = PlayGamesStandIn.setSteps(id, numSteps);
        if (result instanceof ApiException) {
            return PlayGamesStandIn.completeOnMainLooper(null, (ApiException) result);
        }
        return PlayGamesStandIn.completeOnMainLooper((Boolean) result, null);
    }
}
