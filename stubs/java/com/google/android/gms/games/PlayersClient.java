package com.google.android.gms.games;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games' PlayersClient: the signed-in player from PlayGamesStandIn. Tasks
 * complete on the main looper.
 */
public class PlayersClient {

    PlayersClient() {
    }

    /** The current player; fails with SIGN_IN_REQUIRED (4) while the app is not signed in. */
    @NonNull
    public Task<Player> getCurrentPlayer() {
        final Player player = PlayGamesStandIn.currentPlayer();
        if (player == null) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        return PlayGamesStandIn.completeOnMainLooper(player, null);
    }
}
