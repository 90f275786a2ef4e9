/*
 * Implements MRGSAchievements over the Play Games AchievementsClient for one signed-in account.
 * Each operation taking an id or callback checks the callback, then the stored account, then the
 * MRGService current activity, reporting notLoggedIn or activityNotAttached through the callback,
 * and only then builds a client from the activity and account and calls it. Overloads taking an
 * MRGSAchievement forward its id to the string versions. Loading, showing, revealing and setting
 * steps report from task listeners, while unlock and increment report success as soon as the
 * request is issued.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

final class GoogleSignInAchievements implements MRGSAchievements {

    /**
     * Request code handed to startActivityForResult when showAll opens the achievements screen.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * Fixed at construction; an empty Optional makes every operation fail with notLoggedIn before
     * any client is built.
     */
    @NonNull
    private final Optional<GoogleSignInAccount> signInAccount;
    @NonNull
    private final Optional<Player> playerAccount;

    GoogleSignInAchievements(@NonNull Optional<GoogleSignInAccount> signInAccount, @NonNull Optional<Player> playerAccount) {
        this.signInAccount = signInAccount;
        this.playerAccount = playerAccount;
    }

    private boolean isNotLoggedIn() {
        // Counts as logged in only when signInAccount is present, since the client is built
        // from signInAccount.get().
        return !signInAccount.isPresent();
    }

    /**
     * forceReload goes straight to the client's load call; a failed task or null buffer reports
     * apiError, otherwise every entry is wrapped, so a buffer of 5 yields a list of 5 in buffer
     * order.
     */
    @Override
    public void getList(boolean forceReload, @NonNull MRGSAchievementListCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The activity is fetched per call rather than stored, so each request uses whichever
        // activity MRGService holds at that moment; null means none is attached.
        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        getAchievementsClient(activity).load(forceReload)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                        return;
                    }

                    // The task result wraps the buffer; a null buffer is reported as an error
                    // instead of being iterated.
                    AchievementBuffer buffer = task.getResult().get();
                    if (buffer == null) {
                        callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                        return;
                    }

                    // Capacity is sized from the buffer count; each Achievement is wrapped, not
                    // converted, so list items read through to those objects.
                    List<MRGSAchievement> list = new ArrayList<>(buffer.getCount());
                    for (int i = 0; i < buffer.getCount(); ++i) {
                        Achievement achievement = buffer.get(i);
                        list.add(new GoogleGamesAchievement(achievement));
                    }

                    callback.onSuccess(list);
                });
    }

    /**
     * Success is reported once the intent is obtained and the activity started, not when the user
     * leaves the screen; failures carry the exception message in the apiError text.
     */
    @Override
    public void showAll(@NonNull MRGSShowAchievementsCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        getAchievementsClient(activity).getAchievementsIntent()
                .addOnSuccessListener(intent -> {
                    activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    callback.onSuccess();
                }).addOnFailureListener(e -> callback.onError(
                AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage())
        ));
    }

    @Override
    public void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // AchievementsClient.unlock returns no task, so nothing later can report how this request
        // turned out.
        getAchievementsClient(activity).unlock(achievementId);

        // Always success, callback to interface matching
        callback.onSuccess(achievementId);
    }

    @Override
    public void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        reveal(achievement.getAchievementId(), callback);
    }

    /**
     * Uses revealImmediate, whose task completes after the server call, so success or apiError
     * reflects the actual result; every path passes the id back with the outcome.
     */
    @Override
    public void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        getAchievementsClient(activity).revealImmediate(achievementId)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        callback.onSuccess(achievementId);
                    } else {
                        callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                    }
                });
    }

    @Override
    public void increment(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        increment(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void increment(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // As with unlock, the client call returns nothing, so numSteps goes to the service as
        // given and its result is never observed here.
        getAchievementsClient(activity).increment(achievementId, numSteps);

        // Always success, callback to interface matching
        callback.onSuccess(achievementId);
    }

    @Override
    public void setSteps(@NonNull MRGSAchievement achievement, int steps, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        setSteps(achievement.getAchievementId(), steps, callback);
    }

    /**
     * Sets an absolute count through setStepsImmediate rather than adding: steps 5 on an
     * achievement at 3 makes it 5, where increment with 5 would make it 8; the callback waits for
     * the task.
     */
    @Override
    public void setSteps(@NonNull String achievementId, int steps, @NonNull MRGSAchievementCallback callback) {

        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();

        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        getAchievementsClient(activity).setStepsImmediate(achievementId, steps)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        callback.onSuccess(achievementId);
                    } else {
                        callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                    }
                });
    }

    /**
     * Builds a new client on every call from the given activity and the stored account; get() is
     * reached only after isNotLoggedIn has confirmed the account is present.
     */
    private AchievementsClient getAchievementsClient(Activity activity) {
        return Games.getAchievementsClient(activity, signInAccount.get());
    }
}
