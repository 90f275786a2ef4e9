/*
 * Contacts no server and keeps no cache: each load ranks PlayGamesStandIn's scores again, so a
 * score submitted a moment ago shows in the very next load.
 */
package com.google.android.gms.games;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games' LeaderboardsClient: the leaderboards and scores in PlayGamesStandIn.
 * submitScore changes them at once; tasks complete on the main looper. While the app is not signed
 * in, submitScore does nothing and tasks fail with SIGN_IN_REQUIRED (4); an unknown leaderboard
 * fails with DEVELOPER_ERROR (10). Pages hold 1 to 25 scores (maxResults is kept in that range);
 * the time span and collection make no difference.
 */
public class LeaderboardsClient {

    private static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    private static final String ACTION_VIEW_LEADERBOARD_SCORES = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    private static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    private static final String GAMES_PACKAGE = "com.google.android.play.games";

    LeaderboardsClient() {
    }

    @NonNull
    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final LeaderboardBuffer buffer = new LeaderboardBuffer(PlayGamesStandIn.leaderboardSnapshots());
        return PlayGamesStandIn.completeOnMainLooper(new AnnotatedData<>(buffer), null);
    }

    /** The Play Games screen listing every leaderboard. */
    @NonNull
    public Task<Intent> getAllLeaderboardsIntent() {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final Intent intent = new Intent(ACTION_VIEW_LEADERBOARDS);
        intent.setPackage(GAMES_PACKAGE);
        return PlayGamesStandIn.completeOnMainLooper(intent, null);
    }

    /** The Play Games screen of one leaderboard's scores. */
    @NonNull
    public Task<Intent> getLeaderboardIntent(@NonNull String leaderboardId) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final Intent intent = new Intent(ACTION_VIEW_LEADERBOARD_SCORES);
        intent.setPackage(GAMES_PACKAGE);
        intent.putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        return PlayGamesStandIn.completeOnMainLooper(intent, null);
    }

    /** The current player's score; the leaderboard keeps it only when it beats their best. */
    public void submitScore(@NonNull String leaderboardId, long score) {
        if (PlayGamesStandIn.isSignedIn()) {
            PlayGamesStandIn.submitScore(leaderboardId, score);
        }
    }

    /** The current player's ranked score, or no data when they have none. */
    @NonNull
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(@NonNull String leaderboardId,
                                                                                   int span, int leaderboardCollection) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        final Object result = PlayGamesStandIn.currentPlayerScore(leaderboardId);
        if (result instanceof ApiException) {
            return PlayGamesStandIn.completeOnMainLooper(null, (ApiException) result);
        }
        return PlayGamesStandIn.completeOnMainLooper(new AnnotatedData<>((LeaderboardScore) result), null);
    }

    /** The first page of scores, best first. */
    @NonNull
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(@NonNull String leaderboardId, int span,
                                                               int leaderboardCollection, int maxResults,
                                                               boolean forceReload) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        return answer(PlayGamesStandIn.topScores(leaderboardId, maxResults));
    }

    /** The page with the current player in the middle; the top page when they have no score. */
    @NonNull
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(@NonNull String leaderboardId, int span,
                                                                          int leaderboardCollection, int maxResults,
                                                                          boolean forceReload) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        return answer(PlayGamesStandIn.playerCenteredScores(leaderboardId, maxResults));
    }

    /**
     * A new buffer that extends the given one (from an earlier load) by up to maxResults scores
     * after it (pageDirection 0, NEXT) or before it (1, PREV).
     */
    @NonNull
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(@NonNull LeaderboardScoreBuffer buffer,
                                                                int maxResults, int pageDirection) {
        if (!PlayGamesStandIn.isSignedIn()) {
            return PlayGamesStandIn.completeOnMainLooper(null, PlayGamesStandIn.signInRequired());
        }
        return answer(PlayGamesStandIn.moreScores(buffer, maxResults, pageDirection));
    }

    private static Task<AnnotatedData<LeaderboardScores>> answer(Object result) {
        if (result instanceof ApiException) {
            return PlayGamesStandIn.completeOnMainLooper(null, (ApiException) result);
        }
        final LeaderboardScores scores = new LeaderboardScores((LeaderboardScoreBuffer) result);
        return PlayGamesStandIn.completeOnMainLooper(new AnnotatedData<>(scores), null);
    }

    /** A loaded page of scores. */
    public static class LeaderboardScores {

        @NonNull
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(@NonNull LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        @NonNull
        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
