/*
 * Adapts a Play Games Leaderboard to MRGSLeaderboard, passing id, display name and sort direction
 * straight through from the wrapped object.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    @NonNull
    private final Leaderboard leaderboard;

    public GoogleGamesLeaderBoard(@NonNull Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String getName() {
        return leaderboard.getDisplayName();
    }

    /**
     * True only when the wrapped score order equals 1; any other order value gives false.
     */
    @Override
    public boolean isAscending() {
        return leaderboard.getScoreOrder() == 1;
    }
}
