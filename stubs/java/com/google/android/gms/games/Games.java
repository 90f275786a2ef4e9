/*
 * Ignores the activity and account that the library's clients are bound to.
 */
package com.google.android.gms.games;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games' entry point Games: its clients answer from PlayGamesStandIn.
 */
public final class Games {

    private Games() {
    }

    @NonNull
    public static AchievementsClient getAchievementsClient(@NonNull Activity activity, @NonNull GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    @NonNull
    public static LeaderboardsClient getLeaderboardsClient(@NonNull Activity activity, @NonNull GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    @NonNull
    public static PlayersClient getPlayersClient(@NonNull Activity activity, @NonNull GoogleSignInAccount account) {
        return new PlayersClient();
    }
}
