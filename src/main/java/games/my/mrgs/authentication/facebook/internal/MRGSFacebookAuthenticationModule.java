/*
 * Registers Facebook authentication with the MRGS module system. init finds params, either typed
 * or from JSON, and records them in FBDiagnostic even when they are null. It returns false when
 * there are none; otherwise it picks an implementation by platform and installs it into the
 * FacebookWrapper singleton. The remaining methods report the module name, build and version.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFacebookAuthenticationModule implements MRGSModule {

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> configParams,
                        Map<String, JSONObject> jsonModuleConfig) {

        MRGSFacebookAuthParams params = FacebookUtils.findFacebookParams(configParams, jsonModuleConfig);
        // Recorded before the null check so the diagnostic report shows Facebook as disabled when
        // params are missing.
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).setParams(params);
        if (params == null) {
            // Returning false leaves the wrapper on FacebookFake, so every Facebook call only
            // logs.
            return false;
        }

        String socialAppId = params.getAppId();
        MRGSFacebook instance;

        boolean isFacebookCloud = serviceParams.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD;
        // On the FACEBOOK_CLOUD platform neither the app id nor the app token is used.
        if (isFacebookCloud) {
            instance = new FacebookCould();
        } else {
            String encryptedAppToken = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            AppSettings settings = new AppSettings(socialAppId, encryptedAppToken);
            // Only the mobile implementation receives AppSettings, built from the app id and the
            // string returned by MRGSDefine.
            instance = new FacebookMobile(settings);
        }
        ((FacebookWrapper) MRGSFacebook.getInstance()).setBase(instance);

        // True is reached only after the wrapper's delegate has been replaced.
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_FB.moduleName;
    }

    @Override
    public String getBuild() {
        return String.valueOf(11395);
    }

    @Override
    public String getVersion() {
        return "6.13.2";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, e.g. "6.13.2:11395".
        return getVersion() + ':' + getBuild();
    }
}
