/*
 * Registers the IronSource integration with MRGS. On init it builds an IronSourceImpl from the
 * application context and the latest remote IronSource settings, then installs it as the base of
 * the MRGSIronSource singleton. Later remote config updates are pushed to that same singleton.
 * Both paths cast the singleton to IronSourceWrapper, so it must be that type.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.Map;

import org.json.JSONObject;

final class MRGSIronSourceModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener {

    @Override
    public boolean init(
            MRGService service,
            MRGServiceParams params,
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            Map<String, JSONObject> jsonParams
    ) {
        MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class);
        Context context = MRGService.getAppContext();
        // Null when no remote config has been received yet; IronSourceImpl is then built with a
        // null IronSource config.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        IronSourceImpl base = new IronSourceImpl(context, config != null ? config.getIronSourceConfig() : null);
        MRGSIronSource wrapper = MRGSIronSource.getInstance();
        ((IronSourceWrapper)wrapper).setBase(base);
        // Always reports success; no step here signals failure.
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.IRON_SOURCE.moduleName;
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
        // Joins version and build with a colon.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        IronSourceConfig adsConfig = config.getIronSourceConfig();
        // A config without an IronSource section leaves the previously set config in place.
        if (adsConfig != null) {
            MRGSIronSource wrapper = MRGSIronSource.getInstance();
            ((IronSourceWrapper)wrapper).setConfig(adsConfig);
        }
    }
}
