/*
 * Holds only the CoppaIml reference and passes each get on to it. The package-private constructor
 * means only code in this package creates one.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.Nullable;

/**
 * Gives the app id set on the COPPA instance at the time of asking, so setUp may come after the
 * API was built.
 */
public final class AppIdProvider {

    private final CoppaIml coppa;

    AppIdProvider(CoppaIml coppa) {
        this.coppa = coppa;
    }

    @Nullable
    public String get() {
        return coppa.getAppId();
    }
}
