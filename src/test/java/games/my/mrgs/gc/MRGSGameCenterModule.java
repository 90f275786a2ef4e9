/*
 * A lifecycle module with a fixed name and version strings. Its init, onAppStart and onAppStop do
 * nothing but append a line to one static list, so a test can read which of these the SDK called,
 * in which order, and with which app id.
 */
package games.my.mrgs.gc;

import android.app.Activity;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A module for the tests, under a name of MRGSModules that the application lacks: it records its calls. */
public class MRGSGameCenterModule extends MRGSLifecycleModule {
    /**
     * The list is static, so every instance appends to the same one, in call order. Nothing in
     * this class empties it, so a test that needs a fresh list has to clear it itself.
     */
    public static final List<String> calls = new ArrayList<>();

    @Override
    public boolean init(MRGService service, MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        // Only the app id is recorded, as "init <appId>"; the module and JSON parameter maps are
        // ignored.
        calls.add("init " + params.getAppId());
        // The result is true whatever the parameters hold, so initialisation never fails here.
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        // "onAppStart" and "onAppStop" are recorded without the activity, so two activities' calls
        // cannot be told apart in the list.
        calls.add("onAppStart");
    }

    @Override
    public void onAppStop(Activity activity) {
        calls.add("onAppStop");
    }

    @Override
    public String getName() {
        return "GameCenter";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getBuild() {
        return "1";
    }

    @Override
    public String getVersionString() {
        return "1 (1)";
    }
}
