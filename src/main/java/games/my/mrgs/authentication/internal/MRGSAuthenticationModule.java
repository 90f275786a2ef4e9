/*
 * Authentication module registered with the service: init looks up MRGSMyGamesAuthParams from
 * either the typed module params or the JSON params, then builds a MyGamesImpl and installs it as
 * the base of the MRGSMyGames singleton, which is cast to MyGamesWrapper. The params it keeps also
 * drive the integration check: the client id is added to outgoing check requests, and the check
 * response is passed on to the AuthDiagnostic info. Remote config updates switch localisation on
 * the same wrapper.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener, OnIntegrationInterceptor
{
    private static final String KEY_MY_GAMES_CLIENT_ID = "mygames_client_id";

    /**
     * Computed once in the constructor and passed to each MyGamesImpl that initMyGames builds.
     */
    private final String encryptString;
    /**
     * Set only when init finds params; while it is null, both integration callbacks do nothing.
     */
    private MRGSMyGamesAuthParams myGamesAuthParams;

    MRGSAuthenticationModule()
    {
        super();
        encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams params,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams)
    {

        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);

        // MyGames
        MRGSMyGamesAuthParams myGamesParams = AuthUtils.findMyGamesParams(moduleParams, jsonParams);
        // When no params are found (null), initMyGames leaves the singleton as it was and init
        // still reports success.
        initMyGames(params, myGamesParams);

        return true;
    }

    private void initMyGames(final MRGServiceParams params, MRGSMyGamesAuthParams myGamesParams)
    {
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesAuthParams);
        if (null != myGamesParams) {
            myGamesAuthParams = myGamesParams;

            // save params for integration check
            final AuthDiagnostic authDiagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
            authDiagnosticInfo.setParams(myGamesParams);

            final MyGamesWrapper wrapper = (MyGamesWrapper)MRGSMyGames.getInstance();

            // The new implementation takes the app id from the service params, the string computed
            // in the constructor, and the params just found.
            final MyGamesImpl base = new MyGamesImpl(params.getAppId(), encryptString, myGamesParams);
            // Copies the hide-brand setting the wrapper already holds into the new base, so a
            // setting made before init survives the base being replaced.
            base.setHideBrandOccurrences(wrapper.shouldHideBrandOccurrences());

            // The base is installed only after it is fully configured; from here on, calls on the
            // singleton reach it.
            wrapper.setBase(base);
        }
    }

    @NonNull
    @Override
    public String getName()
    {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @Override
    public String getVersion()
    {
        return "6.13.2";
    }

    @Override
    public String getBuild()
    {
        return String.valueOf(11395);
    }

    @Override
    public String getVersionString()
    {
        // Joins version and build with a colon, giving "version:build".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onConfigUpdated(MRGSConfig config)
    {
        MyGamesWrapper wrapper = (MyGamesWrapper)MRGSMyGames.getInstance();
        // Config updates can arrive at any time and change only the wrapper's localisation flag.
        wrapper.setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request)
    {
        if (null != myGamesAuthParams) {
            // The client id goes out as a POST parameter under KEY_MY_GAMES_CLIENT_ID.
            request.addPostParam(KEY_MY_GAMES_CLIENT_ID, myGamesAuthParams.getClientId());
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result)
    {
        if (null != myGamesAuthParams) {
            final AuthDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
            // The raw response is forwarded only when params were set, the same condition the
            // request interceptor uses.
            diagnosticInfo.onIntegrationResult(result.getOriginalResponse());
        }
    }
}
