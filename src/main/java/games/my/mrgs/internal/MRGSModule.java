/*
 * Defines the contract every SDK module meets: a one-time init that can leave the module inactive,
 * plus its name and version strings. MRGSGDPRModule builds getVersionString from getVersion and
 * getBuild.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * An SDK module, loaded by class name from MRGSModules when the service starts.
 */
public interface MRGSModule {

    /**
     * Sets the module up; false means the module stays inactive.
     *
     * @param moduleParams typed module settings, keyed by their class
     * @param jsonParams   module settings as JSON, keyed by the module's section name
     */
    boolean init(MRGService service,
                 MRGServiceParams params,
                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 Map<String, JSONObject> jsonParams);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();
}
