package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * MRGS leaderboards interface.
 *
 * Provides the ability to interact with a leaderboard objects
 * using {@link MRGSUser}.
 */
public interface MRGSLeaderBoards {
    /**
     * Get list of leaderboards.
     *
     * @param withName use empty name
     * @param callback result callback
     */
    void getList(boolean withName, MRGSLeaderboardListCallback callback);

    /**
     * Submit score to leaderboard by leaderboard id.
     *
     * @param leaderboardId the leaderboard id
     * @param points submit score
     * @param callback submit callback
     */
    void submitScore(String leaderboardId, long points, MRGSSubmitScoreCallback callback);

    /**
     * Submit score to first found leaderboard
     * with the same id's {@link MRGSLeaderboard#getLeaderboardId()}.
     *
     * @param leaderboard {@link MRGSLeaderboard}
     * @param points submit score
     * @param callback submit callback
     */
    void submitScore(MRGSLeaderboard leaderboard, long points, MRGSSubmitScoreCallback callback);

    /**
     * Get the player's score for the first found leaderboard with
     * the same id's {@link MRGSLeaderboard#getLeaderboardId()}.
     *
     * @param leaderboard {@link MRGSLeaderboard}
     * @param timeSpan time scope
     * @param collection collection scope
     * @param callback get callback
     */
    void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan,
                               int collection, MRGSGetScoreCallback callback);

    /**
     * Get the player's score from leaderboard by leaderboard id.
     *
     * @param leaderboardId the leaderboard id
     * @param timeSpan time scope
     * @param collection collection scope
     * @param callback get score callback
     */
    void getCurrentPlayerScore(String leaderboardId, int timeSpan,
                               int collection, MRGSGetScoreCallback callback);

    /**
     * Get the top leaderboard entries for the first found leaderboard
     * with the same id's {@link MRGSLeaderboard#getLeaderboardId()}.
     *
     * @param leaderboard {@link MRGSLeaderboard}
     * @param timeSpan time scope
     * @param collection collection scope
     * @param limit limit scores per requests
     * @param onlyFriends get only friends leaderboard scores
     * @param callback get callback
     */
    void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection,
                      int limit, boolean onlyFriends, MRGSGetScoreListCallback callback);

    /**
     * Get the top leaderboard entries from leaderboard by leaderboard id
     *
     * @param leaderboardId the leaderboard id
     * @param timeSpan time scope
     * @param collection collection scope
     * @param limit limit scores per requests
     * @param onlyFriends get only friends leaderboard scores
     * @param callback get callback
     */
    void getTopScores(String leaderboardId, int timeSpan, int collection,
                      int limit, boolean onlyFriends, MRGSGetScoreListCallback callback);

    /**
     * Get more leaderboard scores by leaderboard id
     *
     * @param leaderboardId the leaderboard id
     * @param start the range start
     * @param limit limit scores per requests
     * @param callback get callback
     */
    void getMoreScores(String leaderboardId, int start,
                          int limit, MRGSGetScoreListCallback callback);

    /**
     * Get the current player centered scores leaderboard by leaderboard id
     *
     * @param leaderboardId the leaderboard id
     * @param timeSpan time scope
     * @param collection collection scope
     * @param limit limit scores per requests
     * @param onlyFriends get only friends leaderboard scores
     * @param callback get callback
     */
    void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection,
                                 int limit, boolean onlyFriends, MRGSGetScoreListCallback callback);

    /**
     * Get the current player centered scores leaderboard
     * for the first found leaderboard
     * with the same id's {@link MRGSLeaderboard#getLeaderboardId()}.
     *
     * @param leaderboard {@link MRGSLeaderboard}
     * @param timeSpan time scope
     * @param collection collection scope
     * @param limit limit scores per requests
     * @param onlyFriends get only friends leaderboard scores
     * @param callback get callback
     */
    void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection,
                            int limit, boolean onlyFriends, MRGSGetScoreListCallback callback);

    /**
     * Show one leaderboard by leaderboard id.
     *
     * @param leaderboardId the leaderboard id
     * @param callback show callback
     */
    void show(String leaderboardId, MRGSShowLeaderboardCallback callback);

    /**
     * Show the first one leaderboard
     * with the same id's {@link MRGSLeaderboard#getLeaderboardId()}.
     *
     * @param leaderboard {@link MRGSLeaderboard}
     * @param callback show callback
     */
    void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback);

    /**
     * Show all leaderboards.
     *
     * @param callback show callback
     */
    void showAll(MRGSShowLeaderboardCallback callback);

    /**
     * MRGSLeaderboard interface.
     */
    interface MRGSLeaderboard {
        /**
         * Get leaderboard name.
         *
         * @return String name
         */
        String getName();

        /**
         * Get leaderboard id.
         *
         * @return String id
         */
        String getLeaderboardId();

        /**
         * Is leaderboard ordered ascending?
         *
         * @return boolean
         */
        boolean isAscending();
    }

    /**
     * The submit score callback.
     *
     */
    interface MRGSSubmitScoreCallback {
        /**
         * Called when submit score request succeeds.
         * @param leaderboardId     leaderboard ID
         * @param points            score value
         */
        void onSuccess(final String leaderboardId, final long points);

        /**
         * Called when submit score request fails.
         * @param leaderboardId     leaderboard ID
         * @param error     error body
         */
        void onError(final String leaderboardId, final MRGSError error);
    }

    /**
     * The MRGSLeaderboardsGetScoreList callback.
     *
     */
    interface MRGSGetScoreListCallback {
        /**
         * Called when getScores request succeeds.
         * @param scores    list of {@link MRGSScore} entries
         */
        void onSuccess(final List<MRGSScore> scores);

        /**
         * Called when getScores request fails.
         * @param error Leaderboards error
         */
        void onError(final String leaderboardId, final MRGSError error);
    }

    /**
     * The MRGSLeaderboardsGetScore callback.
     *
     */
    interface MRGSGetScoreCallback {
        /**
         * Get single Score request succeeds.
         * @param score    the {@link MRGSScore} entry
         */
        void onSuccess(MRGSScore score);

        /**
         * Get single Score request fails.
         * @param error Leaderboards error
         */
        void onError(final String leaderboardId, final MRGSError error);
    }

    /**
     * The MRGSLeaderboardsGetLeaderboardList callback.
     *
     */
    interface MRGSLeaderboardListCallback {
        /**
         * Called when get leaderboards request succeeds.
         * @param leaderboards     list of {@link MRGSLeaderboard} entries
         */
        void onSuccess(final List<MRGSLeaderboard> leaderboards);

        /**
         * Called when get leaderboards request fails.
         * @param error     error body
         */
        void onError(final MRGSError error);
    }

    /**
     * The show leaderboard callback.
     *
     */
    interface MRGSShowLeaderboardCallback {
        /**
         * Called once the leaderboard UI has been shown; no leaderboard id is passed on success.
         */
        void onSuccess();

        /**
         * The leaderboard id identifies which show request failed and may be absent for showAll.
         */
        void onError(final String leaderboardId, final MRGSError error);
    }
}
