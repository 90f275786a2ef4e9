/*
 * Hook for the service's start-up. init registers a PaymentCheckHandler for the receipt-check
 * action and always reports success, and the name, version and build identify the module. From
 * then on, all the work happens when receipt-check replies reach that handler.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Map;

import org.json.JSONObject;

/**
 * Analytics module, loaded by MRGServiceImpl from MRGSModules.ANALYTICS. It listens to the
 * server's replies to receipt checks ("BankCheckReceipt"), beside the billing module, and tracks
 * the payments they confirm through AnalyticsImpl.
 */
final class MRGSAnalyticsModule implements MRGSModule {

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        ((MRGServiceImpl) service).registerTransferManagerDelegate(MRGSDefine.BILLING_ACTION_CHECK, new PaymentCheckHandler());
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.13.2";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11395);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, e.g. "6.13.2:11395".
        return getVersion() + ":" + getBuild();
    }
}
