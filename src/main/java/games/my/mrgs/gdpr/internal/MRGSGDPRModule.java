/*
 * Hooks GDPR into the SDK's module lifecycle. init keeps the appId from the service parameters,
 * and every onAppStart forwards it with the activity to GDPR.onAppStart. That applies the stored
 * CCPA preference and, when the appId is non-empty, starts the CCPA check.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

/**
 * GDPR module, loaded by MRGServiceImpl from MRGSModules.GDPR. Each time the application comes to
 * the foreground it applies the stored CCPA preference to the libraries in the application and
 * asks the server once whether the user is under CCPA.
 */
final class MRGSGDPRModule extends MRGSLifecycleModule {

    /**
     * Taken from the service parameters. When it is empty, onAppStart still applies the CCPA
     * preference but starts no check.
     */
    private String appId;

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        appId = params.getAppId();
        // No setting can disable this module, because init always succeeds.
        return true;
    }

    /**
     * The cast holds because MRGSGDPR.getInstance only ever creates a GDPR.
     */
    @Override
    public void onAppStart(Activity activity) {
        ((GDPR) MRGSGDPR.getInstance()).onAppStart(activity, appId);
    }

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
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
}
