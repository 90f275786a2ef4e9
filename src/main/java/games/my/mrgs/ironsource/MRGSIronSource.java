/*
 * Public entry point of the IronSource integration: a lazily created singleton, plus static hooks
 * that put MRGS listener proxies between the IronSource SDK and the app's own LevelPlay listeners.
 * The singleton is always an IronSourceWrapper, which is why internal code casts getInstance() to
 * that type.
 */
package games.my.mrgs.ironsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import games.my.mrgs.ironsource.internal.IronSourceWrapper;
import games.my.mrgs.ironsource.internal.LevelPlayInterstitialListenerProxy;
import games.my.mrgs.ironsource.internal.LevelPlayRewardedVideoListenerProxy;
import games.my.mrgs.ironsource.internal.LevelPlayRewardedVideoManualListenerProxy;

public class MRGSIronSource {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built wrapper
     * to other threads.
     */
    private static volatile MRGSIronSource instance;

    public static MRGSIronSource getInstance() {
        MRGSIronSource localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSIronSource.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Only one wrapper is created. It starts on a fake base until setBase replaces
                    // it.
                    instance = localInstance = new IronSourceWrapper();
                }
            }
        }

        return localInstance;
    }

    /**
     * Protected so that the wrapper, fake and implementation subclasses can extend it.
     */
    protected MRGSIronSource() {
    }

    /**
     * Proxy method for LPM integration
     */
    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener originalListener) {
        // The proxy forwards each callback to the original listener and also reports ready ads to
        // MRGS. Registering the original listener directly would skip that reporting.
        LevelPlayInterstitialListenerProxy proxyListener = new LevelPlayInterstitialListenerProxy(originalListener);
        IronSource.setLevelPlayInterstitialListener(proxyListener);
    }

    /**
     * Proxy method for LPM integration
     */
    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener originalListener) {
        LevelPlayRewardedVideoListenerProxy proxyListener = new LevelPlayRewardedVideoListenerProxy(originalListener);
        IronSource.setLevelPlayRewardedVideoListener(proxyListener);
    }

    /**
     * Proxy method for LPM integration
     */
    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener originalListener) {
        LevelPlayRewardedVideoManualListenerProxy proxyListener = new LevelPlayRewardedVideoManualListenerProxy(originalListener);
        IronSource.setLevelPlayRewardedVideoManualListener(proxyListener);
    }
}
