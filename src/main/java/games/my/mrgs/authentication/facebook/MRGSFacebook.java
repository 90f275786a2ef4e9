/*
 * Declares the public entry point for Facebook, which combines sign-in from MRGSAuthentication
 * with the social calls from MRGSSocial. getInstance always hands back one FacebookWrapper,
 * created lazily with double-checked locking. Callers therefore keep the same reference no matter
 * which concrete implementation serves the calls. The abstract methods are the social operations
 * every implementation must provide, such as friends, user lookup by id, game-request dialogs, and
 * loading and deleting received requests. Their results always come through the callbacks, never
 * as return values. Since the constructor is protected, callers cannot make their own instances
 * and must go through getInstance.
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

import java.util.List;

/**
 * Facebook authentication and social features. Enable the module with
 * {@link MRGSFacebookAuthParams} (or the "Facebook" section of the JSON config) and use
 * {@link #getInstance()} to reach it.
 */
public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    /**
     * Volatile so the lock-free first read sees a fully built wrapper.
     */
    private static volatile MRGSFacebook instance;

    /**
     * Returns the shared Facebook instance, creating it on first call. It is always the same
     * wrapper object; the module's init swaps the implementation behind it.
     *
     * @return shared instance of {@code MRGSFacebook}.
     */
    @NonNull
    public static MRGSFacebook getInstance() {
        // The volatile field is read once into a local. The common path, where the instance
        // already exists, then costs one volatile read and takes no lock.
        MRGSFacebook localInstance = instance;
        // Only the first calls, made before the wrapper exists, reach the lock.
        if (localInstance == null) {
            synchronized (MRGSFacebook.class) {
                // The field is read again under the lock, because another thread may have created
                // the wrapper between the first check and taking the lock.
                localInstance = instance;
                if (localInstance == null) {
                    // The new wrapper is stored in both the field and the local. Two racing first
                    // calls therefore still share one object.
                    instance = localInstance = new FacebookWrapper();
                }
            }
        }
        // The local is returned instead of the field, which saves a second volatile read on every
        // call.
        return localInstance;
    }

    /**
     * Only the wrapper and the implementations inside the module extend this class.
     */
    protected MRGSFacebook() {
    }

    /**
     * Loads the friends of the logged in user. Needs the "user_friends" permission; the mobile
     * implementation asks for it with a new login when it was not granted.
     *
     * @param callback receives the friends or the error.
     */
    public abstract void getFriends(@NonNull MRGSSocial.FriendsCallback callback);

    /**
     * Loads a user's public profile by id.
     *
     * @param userId   the Facebook user id.
     * @param callback receives the user or the error.
     */
    public abstract void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback);

    /**
     * Returns the known users (friends) with the given ids, in the order of the ids; ids that are
     * not known are left out.
     *
     * @param userIds  the Facebook user ids.
     * @param callback receives the users or the error.
     */
    public abstract void getUsersWithId(@NonNull List<String> userIds, @NonNull MRGSSocial.FriendsCallback callback);

    /**
     * Shows the app-request (game invite) dialog.
     *
     * @param message              the request text.
     * @param title                the dialog title, or null.
     * @param useNativeSuggestions true to suggest only friends who already use the app.
     * @param callback             receives the ids of the invited users or the error.
     */
    public abstract void sendGameRequest(@NonNull String message,
                                         @Nullable String title,
                                         boolean useNativeSuggestions,
                                         @NonNull MRGSSocial.GameRequestResultCallback callback);

    /**
     * Shows the app-request (game invite) dialog without the given users.
     *
     * @param message              the request text.
     * @param title                the dialog title, or null.
     * @param useNativeSuggestions true to suggest only friends who already use the app.
     * @param excludedIds          users the dialog must not offer.
     * @param callback             receives the ids of the invited users or the error.
     */
    public abstract void sendGameRequest(@NonNull String message,
                                         @Nullable String title,
                                         boolean useNativeSuggestions,
                                         @NonNull List<String> excludedIds,
                                         @NonNull MRGSSocial.GameRequestResultCallback callback);

    /**
     * Loads the app requests the logged in user received.
     *
     * @param callback receives the requests as Graph lists them (the "data" array) or the error.
     */
    public abstract void getGameRequests(@NonNull MRGSSocial.GameRequestCallback callback);

    /**
     * Deletes one received app request.
     *
     * @param requestId the request id as listed by {@link #getGameRequests}.
     * @param callback  receives the outcome.
     */
    public abstract void deleteGameRequest(@NonNull String requestId, @NonNull MRGSSocial.GameRequestDeleteCallback callback);
}
