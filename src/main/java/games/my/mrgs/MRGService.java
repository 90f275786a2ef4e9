/*
 * Abstract facade whose single instance is an MRGServiceImpl, created lazily on the first
 * getInstance. The static service and getAppContext calls downcast that instance to reach methods
 * only the implementation has. The abstract methods expose activity and application state to the
 * modules.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Entry point of the SDK: starts the service and gives the application context, the current
 * activity and the application state to the modules.
 */
public abstract class MRGService {

    /**
     * The JVM initializes Holder only on its first access, which makes creation lazy and
     * thread-safe without explicit locking.
     */
    private static final class Holder {
        static final MRGService INSTANCE = new MRGServiceImpl();
    }

    /**
     * Starts the service for the MRGS application appId with its secret. The server data and
     * promo banners loaded at start go to delegate. Later calls are ignored.
     */
    public static void service(Context context, String appId, String secret, MRGSServerData.MRGSServerDataDelegate delegate) {
        ((MRGServiceImpl) getInstance()).start(context, appId, secret, delegate);
    }

    public static MRGService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The application context, null until the service was started.
     */
    public static Context getAppContext() {
        // Other classes use this as the "service started" check; MRGSMetrics, for one, tests it
        // for null before adding an event.
        return ((MRGServiceImpl) getInstance()).getContext();
    }

    public abstract Activity getCurrentActivity();

    public abstract boolean isInitialized();

    /**
     * True while at least one activity of the application is started.
     */
    public abstract boolean isAppActive();

    public abstract boolean isTestDevice();

    /**
     * Sends the integration check to the server; the report is logged and the result given to
     * callback on the main thread.
     */
    public abstract void checkIntegration(Consumer<MRGSIntegrationCheckResult> callback);
}
