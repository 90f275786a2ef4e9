/*
 * Wraps a Play Games LeaderboardScore as an MRGSScore: rank and score values are read from the
 * wrapped score on each call, while the leaderboard id, player and social id are fixed at
 * construction and never taken from the score object.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

final class GoogleGamesScore implements MRGSScore {

    @NonNull
    private final LeaderboardScore score;
    @NonNull
    private final String leaderBoardId;
    @NonNull
    private final MRGSUser player;
    @NonNull
    private final String socialId;

    /**
     * The caller supplies the leaderboard id, player and social id; each is stored as given and
     * returned unchanged by its getter.
     */
    GoogleGamesScore(@NonNull String leaderBoardId, @NonNull LeaderboardScore score, @NonNull MRGSUser player, @NonNull String socialId) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
        this.socialId = socialId;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    /**
     * May be null, as the annotation states; getDisplayScore carries the same marker.
     */
    @Nullable
    @Override
    public String getDisplayRank() {
        return score.getDisplayRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @Nullable
    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @NonNull
    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }
}
