/*
 * Module entry that turns on Google sign-in when configuration is found. init resolves the params,
 * records them for diagnostics even when null, returns false if none exist, and otherwise installs
 * a GoogleSignInImpl into the singleton wrapper. getVersionString joins version and build with a
 * colon.
 */
package games.my.mrgs.authentication.google.signin.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGoogleSignInModule implements MRGSModule
{

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams serviceParams, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> rawParams)
    {
        final MRGSGoogleSignInParams param = GoogleSignInUtils.findGoogleParams(moduleParams, rawParams);
        // Recorded before the null check so the integration diagnostics also see a missing
        // configuration.
        MRGSIntegrationCheck.getDiagnosticInfo(GoogleSignInDiagnostic.class).setGoogleSignInParams(param);

        if (param == null)
        {
            return false;
        }

        // The cast on the next line requires MRGSGoogleSignIn.getInstance() to return a
        // GoogleSignInWrapper; any other type throws ClassCastException.
        GoogleSignInImpl base = new GoogleSignInImpl(param);
        ((GoogleSignInWrapper) MRGSGoogleSignIn.getInstance()).setBase(base);
        return true;
    }

    @Override
    public String getName()
    {
        return MRGSModules.AUTHENTICATION_GOOGLE_SIGN_IN.moduleName;
    }

    @Override
    public String getVersionString()
    {
        // For example, version 6.13.2 and build 11395 give "6.13.2:11395".
        return getVersion() + ":" + getBuild();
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
}
