package games.my.mrgs.authentication.google.signin;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.google.signin.internal.GoogleSignInWrapper;

/**
 * This class provides access to Achievements, Leaderboards.
 * You can use it to fetch information about achievements/leaderboards and modify achievement progress.
 *
 * To be able to use this class, you need to enable and configure this module using {@link MRGSGoogleSignInParams}
 */
@SuppressWarnings("unused")
public abstract class MRGSGoogleSignIn implements MRGSAuthentication, MRGSGames {

    /**
     * {@code MRGSUser.socialID} will be equal to this {@code String} for the users who are logged in via {@link MRGSGoogleSignIn}.
     */
    @NonNull
    public static final String SOCIAL_ID = "google_sign_in";

    /**
     * Volatile so a thread that reads a non-null reference outside the lock also sees a fully
     * constructed wrapper.
     */
    private static volatile MRGSGoogleSignIn instance;

    /**
     * Provides {@code MRGSGoogleSignIn} instance, creating it lazily on first call.
     *
     * @return shared instance of {@code MRGSGoogleSignIn}.
     */
    @NonNull
    public static MRGSGoogleSignIn getInstance() {
        // Double-checked locking: the field is read once into a local so the fast path touches the
        // volatile field only once, and the lock is taken only while no instance exists yet.
        MRGSGoogleSignIn localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGoogleSignIn.class) {
                // Re-read under the lock, because another thread may have created the instance
                // while this one was waiting.
                if ((localInstance = instance) == null) {
                    instance = localInstance = new GoogleSignInWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Protected so that only subclasses, such as the wrapper and the fake, can be created.
     */
    protected MRGSGoogleSignIn() {
    }

}
