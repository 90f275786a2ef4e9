/*
 * Adapts a Play Games Achievement to the MRGSAchievement interface, reading each value from the
 * wrapped object on every call, so results follow whatever that Achievement holds at the time.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    @NonNull
    private final Achievement achievement;

    GoogleGamesAchievement(@NonNull Achievement achievement) {
        this.achievement = achievement;
    }

    @NonNull
    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @NonNull
    @Override
    public String getName() {
        return achievement.getName();
    }

    @NonNull
    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    /**
     * Non-incremental achievements report 0 here and in getTotalSteps, whatever the wrapped object
     * holds.
     */
    @Override
    public int getCurrentSteps() {
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    /**
     * Non-incremental achievements give 1 when unlocked and 0 otherwise; incremental ones give a
     * fraction, e.g. 3 of 4 steps gives 0.75.
     */
    @Override
    public double getCompletionPercent() {
        if (!isIncremental()) {
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        }

        // Guards the division below: with a zero total the method returns -1 rather than a NaN or
        // infinite double.
        if (getTotalSteps() == 0) {
            return -1;
        }

        return ((double) getCurrentSteps()) / getTotalSteps();
    }

    @NonNull
    @Override
    public String getSocialId() {
        return MRGSGoogleSignIn.SOCIAL_ID;
    }
}
