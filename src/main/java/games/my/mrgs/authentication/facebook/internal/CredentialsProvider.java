/*
 * Builds the list of social credentials for the current Facebook session. get asks the
 * MRGSFacebook singleton whether a user is logged in and, if so, reads the token synchronously
 * through FacebookWrapper. applyCredentials turns a non-null token into one map holding a network
 * tag and the token string, so the result has zero or one entry.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * social credentials of the logged in Facebook user
 */
final class CredentialsProvider implements Provider<List<MRGSMap>> {
    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";
    private static final String NETWORK_FB = "fb";

    private CredentialsProvider() {}

    @Override
    public List<MRGSMap> get() {
        // Capacity is one because at most one credential is ever added; the list comes back empty
        // when logged out or when no token is available.
        List<MRGSMap> credentials = new ArrayList<>(1);
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        if (facebook.isLoggedIn()) {
            // The cast relies on the singleton being a FacebookWrapper; its synchronous
            // getAccessToken returns null unless the delegate is FacebookCould or FacebookMobile.
            applyCredentials(credentials, ((FacebookWrapper) facebook).getAccessToken());
        }
        return credentials;
    }

    private void applyCredentials(List<MRGSMap> credentials, MRGSAccessToken accessToken) {
        // A null token adds nothing, so a logged-in state without a readable token still yields an
        // empty list.
        if (accessToken != null) {
            MRGSMap credential = new MRGSMap();
            credential.put(J_NETWORK, NETWORK_FB);
            credential.put(J_TOKEN, accessToken.getAccessToken());
            credentials.add(credential);
        }
    }
}
