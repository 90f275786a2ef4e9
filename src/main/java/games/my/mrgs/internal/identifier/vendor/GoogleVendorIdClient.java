/*
 * Reads the Google Play services app set id through one shared instance, which getClient hands out
 * as an IdClient. getInfo starts the app set task, waits for it on the calling thread, and passes
 * the id to keep from KeptIdClient, whose result it returns.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.KeptIdClient;

import java.util.concurrent.TimeUnit;

/**
 * Vendor id from Google Play services: the app set id, shared by the apps of one developer on the
 * device. The last answer is kept for getId and hasId.
 */
public final class GoogleVendorIdClient extends KeptIdClient {

    /**
     * The bound on that wait: five seconds, after which Tasks.await throws instead of returning.
     */
    private static final long TIMEOUT_SECONDS = 5;

    private static final GoogleVendorIdClient INSTANCE = new GoogleVendorIdClient();

    private GoogleVendorIdClient() {
    }

    @NonNull
    public static IdClient getClient() {
        return INSTANCE;
    }

    /**
     * Blocks for up to TIMEOUT_SECONDS and throws TimeoutException past that, so it must not run on
     * the main thread.
     */
    @Nullable
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        final AppSetIdInfo info = Tasks.await(AppSet.getClient(context).getAppSetIdInfo(), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // The app set id has no tracking limit, so the flag kept here is always false.
        return keep(info.getId(), false);
    }
}
