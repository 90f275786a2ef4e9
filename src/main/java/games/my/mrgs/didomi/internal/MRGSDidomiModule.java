/*
 * Registers the Didomi consent module with the service and reports whether it can run. init
 * ignores all its parameters and only probes for the SDK class, so the module is enabled exactly
 * when that class can be loaded. Name, version and build identify the module to the service.
 */
package games.my.mrgs.didomi.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

/**
 * Didomi module, loaded by MRGServiceImpl from MRGSModules.DIDOMI. It stays inactive when the
 * Didomi SDK is not in the application, which MRGSDidomi is built on.
 */
final class MRGSDidomiModule implements MRGSModule {

    private static final String DIDOMI_CLASS = "io.didomi.sdk.Didomi";

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        try {
            // Loading by name keeps a direct reference out of this check, so it can run when the
            // SDK is absent. LinkageError covers a class that is present but cannot be loaded.
            Class.forName(DIDOMI_CLASS);
        } catch (ClassNotFoundException | LinkageError e) {
            MRGSLog.error("MRGSDidomi is not enabled, cause: the Didomi SDK (" + DIDOMI_CLASS + ") is not in the application");
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.DIDOMI.moduleName;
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
        // Version first, then a colon, then the build.
        return getVersion() + ":" + getBuild();
    }
}
