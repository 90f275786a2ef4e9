/*
 * Stands in for the My.Games login until a configured implementation exists: each public method
 * logs the call and a debug message that the module is not initialized, and otherwise does almost
 * nothing. Login, logout, user, avatar and listener calls do not invoke their callbacks, and query
 * methods return fixed values (false, or SOCIAL_ID). getAccessToken is the one call that answers
 * its consumer. The brand flag is the only setting kept in a field, so it round-trips through its
 * getter while the other settings are dropped.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * If client did not configure MRGSMyGames our facade will use MyGamesFake.
 * It does nothing; all methods log that MRGSMyGames wasn't initialized.
 */
final class MyGamesFake extends MRGSMyGames {

    /**
     * Logged at debug level by printInitializationProblem on every public call, so repeated calls
     * repeat the message.
     */
    private static final String ERROR_MESSAGE = "MRGSMyGames wasn't initialized.";

    /**
     * Starts false and holds only what setHideBrandOccurrences last stored in this instance.
     */
    private boolean shouldHideBrandOccurrences = false;

    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns the real social id, so callers can still tell which provider they hold.
        return SOCIAL_ID;
    }

    /**
     * No callback is invoked here, so a caller gets neither success nor error from this class.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@Nullable Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // Always false, since no token is ever loaded here.
        return false;
    }

    /**
     * The consumer is called at once with a not-logged-in error, since no session exists here.
     */
    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        printInitializationProblem();
        consumer.accept(null, AuthErrors.notLoggedIn());
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setHideBrandOccurrences(boolean flag) {
        MRGSLog.function();
        // Stored before logging so shouldHideBrandOccurrences reports the value back, unlike the
        // other setters in this class.
        this.shouldHideBrandOccurrences = flag;
        printInitializationProblem();
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        printInitializationProblem();
        return shouldHideBrandOccurrences;
    }

    @Override
    public void setPrimaryNetwork(@Nullable String network) {
        MRGSLog.function();
        // The network is dropped, because nothing here reads a primary network.
        printInitializationProblem();
    }

    @Override
    public void setExcludedNetworks(@NonNull List<String> networks) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setIgnoreCachedSession(boolean ignoreCachedSession) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        MRGSLog.function();
        printInitializationProblem();
        // Always false, whatever setIgnoreCachedSession received, because that setter keeps
        // nothing.
        return false;
    }

    /**
     * Shared by every public method and logged at debug level only.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
