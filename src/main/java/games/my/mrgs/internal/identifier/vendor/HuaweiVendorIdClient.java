/*
 * Reads the Huawei ODID through one shared instance, which getClient hands out as an IdClient.
 * getInfo starts the OpenDevice task, waits for it on the calling thread, and passes the id to
 * keep from KeptIdClient, whose result it returns.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.opendevice.OdidResult;
import com.huawei.hms.opendevice.OpenDevice;

import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.KeptIdClient;

import java.util.concurrent.TimeUnit;

/**
 * Vendor id from Huawei Mobile Services: the ODID, shared by the apps of one developer on the
 * device. The last answer is kept for getId and hasId.
 */
public final class HuaweiVendorIdClient extends KeptIdClient {

    /**
     * The bound on that wait: five seconds, after which Tasks.await throws instead of returning.
     */
    private static final long TIMEOUT_SECONDS = 5;

    private static final HuaweiVendorIdClient INSTANCE = new HuaweiVendorIdClient();

    private HuaweiVendorIdClient() {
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
        final OdidResult result = Tasks.await(OpenDevice.getOpenDeviceClient(context).getOdid(), TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // The ODID has no tracking limit, so the flag kept here is always false.
        return keep(result.getId(), false);
    }
}
