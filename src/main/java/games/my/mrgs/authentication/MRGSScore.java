package games.my.mrgs.authentication;

/**
 * The Score interface.
 *
 * Represents user score object in the leaderboards.
 *
 * @see games.my.mrgs.authentication.MRGSLeaderBoards
 */
public interface MRGSScore {
    /**
     * Get social id.
     *
     * Social id - the account id of the user in a social network.
     *
     * @return text social id string value.
     */
    String getSocialId();

    /**
     * Get the leaderboard id.
     *
     * @return String object.
     */
    String getLeaderboardId();

    /**
     * Get the player associated with the score.
     *
     * @return Player object.
     */
    MRGSUser getPlayer();

    /**
     * Get the player's rank in the leaderboard.
     *
     * @return long value.
     */
    long getRank();

    /**
     * Get the raw long value of the player's score.
     *
     * @return long value.
     */
    long getRawScore();

    /**
     * Get formatted string of the player the rank.
     *
     * @return String object.
     */
    String getDisplayRank();

    /**
     * Get formatted string of the player the score.
     *
     * @return String object.
     */
    String getDisplayScore();
}
