/*
 * IdClient that never has an id, used when features are disabled or the platform has no id source.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NoneIdClient implements IdClient {

    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

    /**
     * Single Info returned by every getInfo call: a null id, with limit-ad-tracking reported as
     * enabled.
     */
    private final Info NONE = new Info() {
        @Nullable
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };
}
