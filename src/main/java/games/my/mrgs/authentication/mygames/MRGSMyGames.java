package games.my.mrgs.authentication.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

import java.util.List;

/**
 * My.Games Authentication. To login your user into My.Games service use this class.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {

    /**
     * My.Games social id.
     */
    @NonNull
    public static final String SOCIAL_ID = "mygames";

    /**
     * Read without holding the lock, so the field is volatile for the lock-free first check to see
     * a fully built instance.
     */
    private static volatile MRGSMyGames instance;

    /**
     * Return the shared My.Games authentication instance.
     * @return Current social.
     */
    @NonNull
    public static MRGSMyGames getInstance() {
        // Double-checked locking: the local copy avoids a second volatile read on the fast path,
        // and the check inside the lock stops two threads from both creating a wrapper.
        MRGSMyGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGames.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The singleton is always a MyGamesWrapper, never the real implementation, so
                    // callers keep one reference while the implementation behind it is swapped via
                    // setBase.
                    instance = localInstance = new MyGamesWrapper();
                }
            }
        }

        return localInstance;
    }

    /**
     * Set option to control brand occurrence in sign-in page.
     * <p> <b>Note!</b> This method should only be called before opening the My.Games sign-in page.</p>
     * @param flag True - hide all My.Games brand occurrences, false - show My.Games brand.
     */
    public abstract void setHideBrandOccurrences(boolean flag);

    /**
     * Return option to control the visibility of My.Games branding in the sign-in page.
     * @return True if user should not saw any My.Games brand occurrences, false if user will see My.Games brand.
     */
    public abstract boolean shouldHideBrandOccurrences();

    /**
     * Choose the network that will be highlighted on the My.Games login page.
     * @param network The name of the primary social network, or null.
     */
    public abstract void setPrimaryNetwork(@Nullable String network);

    /**
     * Use to exclude one or more networks from the list of available social networks.
     * @param networks A list of networks to exclude from My.Games login screen.
     */
    public abstract void setExcludedNetworks(@NonNull List<String> networks);

    /**
     * Specify whether login should ignore the cached My.Games session.
     * By default this value is false.
     * @param ignoreCachedSession True if you want login every time,
     *                            false if you want normal social functionality.
     */
    public abstract void setIgnoreCachedSession(boolean ignoreCachedSession);

    /**
     * Check whether or not login is set to ignore the cached session.
     * @return True if every login attempt will ignore login state, false otherwise.
     * @see #setIgnoreCachedSession(boolean)
     */
    public abstract boolean shouldIgnoreCachedSession();
}
