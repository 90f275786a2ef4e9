/*
 * Stands in for MRGSGoogleSignIn when the module was not initialized: every method logs the call,
 * logs a debug message about the missing initialization, and otherwise does nothing. Callbacks
 * passed in are never invoked, so callers waiting on login, token, user or avatar results get no
 * response. Queries return fixed values: the social id constant, false for isLoggedIn, and null
 * for achievements and leaderboards.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class GoogleSignInFake extends MRGSGoogleSignIn {

    private static final String ERROR_MESSAGE = "MRGSGoogleSignIn wasn't initialized.";

    /**
     * Returns the SOCIAL_ID constant even though no initialization happened.
     */
    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();

        printInitializationProblem();

        return SOCIAL_ID;
    }

    /**
     * The callback is dropped with neither a success nor an error call, here and in the other
     * three login overloads; activity and permission arguments are ignored.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(List<String> permission, MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> permission, MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();

        printInitializationProblem();
    }

    /**
     * Fixed false, since this class keeps no account state.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        printInitializationProblem();

        return false;
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> completion) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback completion) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
        MRGSLog.function();

        printInitializationProblem();
    }

    /**
     * Returns null, as the annotation allows, so callers must null-check before using
     * achievements; getLeaderBoards behaves the same.
     */
    @Nullable
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();

        printInitializationProblem();

        return null;
    }

    @Nullable
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();

        printInitializationProblem();

        return null;
    }

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
