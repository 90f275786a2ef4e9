/*
 * Declares what the SDK asks of the application (ids, names, version, icon, sharing) and serves
 * one MRGSApplicationImpl as the shared instance.
 */
package games.my.mrgs;

import android.content.Context;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The application as the SDK sees it: its MRGS id and secret, its names and version, sharing.
 */
public abstract class MRGSApplication {

    private static final class Holder {
        /**
         * Built on the first getInstance call, when Holder is first loaded; class initialization
         * makes this lazy and thread-safe without locking.
         */
        static final MRGSApplication INSTANCE = new MRGSApplicationImpl();
    }

    public static MRGSApplication getInstance() {
        return Holder.INSTANCE;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract String getApplicationBundleName();

    public abstract String getApplicationVersion();

    public abstract String getApplicationBuild();

    public abstract int getLauncherIconId(Context context);

    public abstract void share(Context context, MRGSShareOptions shareOptions);
}
