/*
 * Stands in for MRGSFacebook until a real implementation is installed; FacebookWrapper starts with
 * one as its delegate. Each override logs the function call plus a debug line saying Facebook was
 * not initialized, and does nothing more. Callbacks passed in are never invoked, isLoggedIn
 * returns false, and getSocialId still returns the network id. A caller waiting on a callback
 * therefore gets no answer at all until module init replaces this delegate.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class FacebookFake extends MRGSFacebook {

    private static final String ERROR_MESSAGE = "MRGSFacebook wasn't initialized.";

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns the same network id that FacebookUtils uses for users and tokens, so callers can
        // still tell which network this object represents.
        return "facebook";
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // The callback is dropped, so a login started before init never completes, not even with
        // an error.
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> scopes, MRGSLoginCallback callback) {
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
        // False lets callers such as CredentialsProvider skip token reading and return no
        // credentials.
        return false;
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> tokenCallback) {
        MRGSLog.function();
        // The consumer is never called, neither with a token nor with an error.
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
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
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // The listener is not stored, so a listener set before init is lost once the wrapper
        // switches to a real delegate.
        printInitializationProblem();
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserWithId(String id, MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUsersWithId(List<String> ids, MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String message, String title, boolean useNativeSuggestions, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        // No result callback fires, so the caller cannot tell the request was not sent.
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String message, String title, boolean useNativeSuggestions,
                                List<String> excludedIds,
                                MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Logged at debug level, so the message may not appear where only errors are shown.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
