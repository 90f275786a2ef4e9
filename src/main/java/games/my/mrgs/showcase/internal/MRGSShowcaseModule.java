/*
 * Links the showcase to the SDK core. init registers this module as the transfer delegate for both
 * slider request actions and adds the showcase as a remote config listener. Replies then arrive at
 * uploadFinished or uploadFailed, where they are sorted into a slider map or an error. Either way
 * they reach MRGSShowcaseImpl on the UI thread, through processContentCheck or through
 * onRequestFailure.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.requests.RollerAdsRequest;
import games.my.mrgs.showcase.internal.requests.RollerAdsTestRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Showcase module, loaded by MRGServiceImpl from MRGSModules.SHOWCASE. It takes the server's
 * replies to the slider requests (RollerAdsRequest, RollerAdsTestRequest) to the showcase on the
 * main thread, passes remote config updates on for the header image, and each time the
 * application comes to the foreground has the showcase check for new content.
 */
final class MRGSShowcaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
        // The cast requires the service passed in to be an MRGServiceImpl; any other service makes
        // init throw ClassCastException.
        MRGServiceImpl instance = (MRGServiceImpl) service;
        // Both actions deliver their replies to this one delegate, so uploadFinished and
        // uploadFailed handle the normal slider and the test slider alike.
        instance.registerTransferManagerDelegate(RollerAdsRequest.ACTION, this);
        instance.registerTransferManagerDelegate(RollerAdsTestRequest.ACTION, this);
        MRGSRemoteConfig.getInstance().addListener(showcase());
        return true;
    }

    /**
     * Not a manual load, so new content is counted and reported to the game.
     */
    @Override
    public void onAppStart(Activity activity) {
        showcase().loadContent(false);
    }

    /**
     * A reply whose "response" holds the slider goes to processContentCheck; an empty list there
     * (no slider) is an empty slider. Any other reply, or a slider that cannot be read, is a
     * failure of the request.
     */
    @Override
    public void uploadFinished(String response, final MRGSMap request) {
        // reply is null-checked below, so a body that gives no map ends as a failure whose message
        // carries the raw response.
        final MRGSMap reply = MRGSJson.mapWithString(response);
        Object content = reply != null ? reply.get(MRGSDefine.J_RESPONSE) : null;
        // Example: a response that is an empty list becomes an empty MRGSMap and goes on to
        // processContentCheck as an empty slider, while a response that is a plain string falls
        // through to the failure path.
        if (content instanceof MRGSList && ((MRGSList) content).isEmpty()) {
            content = new MRGSMap();
        }
        if (content instanceof MRGSMap) {
            final MRGSMap slider = (MRGSMap) content;
            // Only a RuntimeException thrown while the slider is processed turns into
            // onRequestFailure, with the parsed reply attached.
            MRGSThreadUtil.runOnUiThread(() -> {
                try {
                    showcase().processContentCheck(slider);
                } catch (RuntimeException e) {
                    MRGSLog.error("MRGSShowcaseModule slider cannot be read: " + slider, e);
                    showcase().onRequestFailure(request, "invalid slider: " + e, reply);
                }
            });
            return;
        }
        final Object errorText = reply != null ? reply.get(MRGSDefine.J_ERROR_TEXT) : null;
        // The server's error text is used when present; without it the message carries the whole
        // raw response.
        final String message = errorText != null ? errorText.toString() : "invalid response: " + response;
        MRGSThreadUtil.runOnUiThread(() -> showcase().onRequestFailure(request, message, reply));
    }

    @Override
    public void uploadFailed(MRGSMap transaction, final String error, final MRGSMap request) {
        MRGSLog.error("MRGSShowcaseModule uploadFailed error = " + error);
        // The reply argument is null here, unlike the failures reported from uploadFinished.
        MRGSThreadUtil.runOnUiThread(() -> showcase().onRequestFailure(request, error, null));
    }

    /**
     * Casts the public singleton to MRGSShowcaseImpl on every call; the cast fails if getInstance
     * returns another implementation.
     */
    private static MRGSShowcaseImpl showcase() {
        return (MRGSShowcaseImpl) MRGSShowcase.getInstance();
    }

    @Override
    public String getName() {
        return MRGSModules.SHOWCASE.moduleName;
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
