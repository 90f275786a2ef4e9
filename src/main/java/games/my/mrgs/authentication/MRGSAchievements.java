package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * MRGSAchievements interface.
 *
 * Provides ability to manage achievements
 * of the {@link games.my.mrgs.authentication.MRGSUser}.
 */
public interface MRGSAchievements {
    /**
     * Get list of achievements.
     *
     * The returned achievements are either of two types: incremental or not.
     * An incremental achievement contains several levels inside and
     * a player can reach each level separately.
     *
     * The non-incremental achievement has only a single step. In other words,
     * you need to achieve only a single level with such an achievement.
     * You can not increment a non-incremental achievement.
     *
     * @param unlocked     show unlocked or hidden
     * @param callback     result callback
     * @see MRGSAchievement
     * @see #unlock(MRGSAchievement, MRGSAchievementCallback)
     * @see #increment(String, int, MRGSAchievementCallback)
     * @see #setSteps(MRGSAchievement, int, MRGSAchievementCallback)
     */
    void getList(boolean unlocked, MRGSAchievementListCallback callback);

    /**
     * Unlock achievement.
     *
     * @param achievementId the achievement id
     * @param callback      result callback
     * @see #unlock(MRGSAchievement, MRGSAchievementCallback)
     */
    void unlock(String achievementId, MRGSAchievementCallback callback);

    /**
     * Change achievement state to unlocked.
     *
     * @param achievement the achievement
     * @param callback    result callback
     * @see MRGSAchievement
     * @see #unlock(String, MRGSAchievementCallback)
     * @see #increment(MRGSAchievement, int, MRGSAchievementCallback)
     * @see #setSteps(MRGSAchievement, int, MRGSAchievementCallback)
     */
    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    /**
     * Increment achievement by a specified value.
     *
     * Increases progress of an incremental achievement.
     *
     * @param achievementId the achievement id
     * @param value      value to increment by
     * @param callback     result callback
     */
    void increment(String achievementId, int value, MRGSAchievementCallback callback);

    /**
     * Increment achievement by a specified value.
     *
     * Increases progress of an incremental achievement.
     *
     * @param achievement   the achievement
     * @param value      value to increment by
     * @param callback     result callback
     * @see MRGSAchievement
     * @see #unlock(MRGSAchievement, MRGSAchievementCallback)
     * @see #increment(String, int, MRGSAchievementCallback)
     * @see #setSteps(MRGSAchievement, int, MRGSAchievementCallback)
     */
    void increment(MRGSAchievement achievement, int value, MRGSAchievementCallback callback);

    /**
     * Set achievement completion to a specified value.
     *
     * Sets progress of an incremental achievement.
     *
     * @param achievementId the achievement id
     * @param value         value to set
     * @param callback      result callback
     */
    void setSteps(String achievementId, int value, MRGSAchievementCallback callback);

    /**
     * Set achievement completion to a specified value.
     *
     * Sets progress of incremental achievement.
     *
     * @param achievement the achievement
     * @param value       value to set
     * @param callback    result callback
     * @see MRGSAchievement
     * @see #unlock(String, MRGSAchievementCallback)
     * @see #increment(String, int, MRGSAchievementCallback)
     * @see #setSteps(String, int, MRGSAchievementCallback)
     */
    void setSteps(MRGSAchievement achievement, int value, MRGSAchievementCallback callback);

    /**
     * Reveal achievement.
     *
     * Reveals the achievement with specified ID.
     *
     * @param achievementId the achievement id
     * @param callback      result callback
     */
    void reveal(String achievementId, MRGSAchievementCallback callback);

    /**
     * Reveal achievement.
     *
     * Reveals the specified achievement.
     *
     * @param achievement the achievement
     * @see MRGSAchievement
     * @see #unlock(String, MRGSAchievementCallback)
     * @see #increment(String, int, MRGSAchievementCallback)
     * @see #setSteps(String, int, MRGSAchievementCallback)
     * @param callback    result callback
     */
    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    /**
     * Show all achievements.
     *
     * Shows the achievements UI produced using
     * the current user's social identity provider.
     *
     * @param callback show callback
     */
    void showAll(MRGSShowAchievementsCallback callback);

    /**
     * The achievement interface.
     *
     * Represents a gamification element inside a game. An achievement is
     * identified by its unique ID. The achievement can be either incremental
     * or non-incremental.
     *
     * @see #STATE_UNLOCKED
     * @see #STATE_REVEALED
     * @see #STATE_HIDDEN
     */
    interface MRGSAchievement {
        /**
         * Achievement unlocked state.
         */
        int STATE_UNLOCKED = 0;

        /**
         * Achievement revealed state.
         */
        int STATE_REVEALED = 1;

        /**
         * Achievement hidden state.
         */
        int STATE_HIDDEN = 2;

        /**
         * Text social id string value.
         * @return social id string value.
         */
        String getSocialId();

        /**
         * Get the achievement ID.
         *
         * @return text string value.
         */
        String getAchievementId();


        /**
         * Get the achievement name.
         *
         * @return text string value.
         */
        String getName();

        /**
         * Get the achievement description.
         *
         * @return text string value.
         */
        String getDescription();

        /**
         * Get the achievement current state.
         *
         * @return state value
         * @see #STATE_UNLOCKED
         * @see #STATE_REVEALED
         * @see #STATE_HIDDEN
         */
        int getState();

        /**
         * Get the achievement completion percentage value.
         *
         * @return double value
         */
        double getCompletionPercent();

        /**
         * Check if the achievement is incremental.
         *
         * @return boolean value.
         */
        boolean isIncremental();

        /**
         * Get total steps of the achievement.
         *
         * @return integer value.
         */
        int getTotalSteps();

        /**
         * Get current steps of the achievement.
         *
         * @return integer value.
         */
        int getCurrentSteps();
    }

    /**
     * The MRGSAchievements get achievements callback.
     *
     */
    interface MRGSAchievementListCallback {
        /**
         * Called when getAchievements request succeeds.
         * @param achievements   list of {@link MRGSAchievement}'s
         */
        void onSuccess(final List<MRGSAchievement> achievements);

        /**
         * Called when getAchievements request fails.
         * @param error error body
         */
        void onError(final MRGSError error);
    }

    /**
     * The MRGSAchievements achievement action callback.
     *
     */
    interface MRGSAchievementCallback {
        /**
         * Called when achievement request succeeds.
         * @param achievementId     achievement ID.
         */
        void onSuccess(final String achievementId);

        /**
         * Called when achievement request fails.
         * @param achievementId     achievement ID.
         * @param error     error body
         */
        void onError(final String achievementId, final MRGSError error);
    }

    /**
     * The show achievements callback.
     *
     */
    interface MRGSShowAchievementsCallback {
        /**
         * Called once the achievements UI has been shown.
         */
        void onSuccess();

        /**
         * Called when the achievements UI could not be shown; the error describes why.
         */
        void onError(MRGSError error);
    }
}
