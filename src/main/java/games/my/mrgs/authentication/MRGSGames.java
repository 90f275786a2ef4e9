package games.my.mrgs.authentication;

/**
 * A sign-in network with a games service: achievements and leaderboards of the signed-in player.
 */
public interface MRGSGames {

    /**
     * The achievements of the signed-in player; null while the network's module has not started.
     */
    MRGSAchievements getAchievements();

    /**
     * The leaderboards of the game; null while the network's module has not started.
     */
    MRGSLeaderBoards getLeaderBoards();
}
