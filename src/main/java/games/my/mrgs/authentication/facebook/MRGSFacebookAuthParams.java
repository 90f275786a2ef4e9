/*
 * Holds the Facebook app id for authentication; the static init factory checks it is non-empty,
 * while the package-private constructors do no check. copy builds a new instance through the copy
 * constructor, which carries over its single field.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSFacebookAuthParams implements MRGSModuleParams {

    private final String appId;

    MRGSFacebookAuthParams(final String appId) {
        this.appId = appId;
    }

    MRGSFacebookAuthParams(MRGSFacebookAuthParams params) {
        this.appId = params.appId;
    }

    public static MRGSFacebookAuthParams init(String appId) {
        // A null or empty appId is rejected here, before any instance is built.
        Preconditions.checkStringNotEmpty(appId, "Facebook appId cannot be null or empty.");
        return new MRGSFacebookAuthParams(appId);
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public MRGSFacebookAuthParams copy() {
        return new MRGSFacebookAuthParams(this);
    }

    @Override
    public String toString() {
        return "MRGSFacebookAuthParams{" +
                "appId='" + appId + '\'' +
                '}';
    }
}
