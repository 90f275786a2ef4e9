/*
 * Stable singleton returned by MRGSIronSource. It forwards config and loaded-ad calls to its
 * current base and silently drops them while that base is the fake rather than an IronSourceImpl.
 */
package games.my.mrgs.ironsource.internal;

import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.ironsource.MRGSIronSource;

public final class IronSourceWrapper extends MRGSIronSource {
    private MRGSIronSource base = new IronSourceFake();

    void setBase(MRGSIronSource base) {
        // Rejects null, so base is never null.
        Preconditions.checkNotNull(base, "cannot be null.");
        this.base = base;
    }

    void setConfig(IronSourceConfig config) {
        if (base instanceof IronSourceImpl) {
            ((IronSourceImpl)base).setConfig(config);
        }
    }

    void onAdLoaded(MRGSAdInfo adInfo) {
        if (base instanceof IronSourceImpl) {
            ((IronSourceImpl)base).onAdLoaded(adInfo);
        }
    }
}
