/*
 * Builds the credentials list handed out through the Provider interface: get asks the MRGSMyGames
 * singleton whether a user is logged in and, if so, applyCredentials turns its access token into
 * one map holding the network name and the token. The list is empty when nobody is logged in or
 * the token is null, and it never holds more than one entry.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

final class CredentialsProvider implements Provider<List<MRGSMap>>
{
    private static final String NETWORK_FB = "fb";
    private static final String NETWORK_MY_GAMES = "mygames";

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";

    private CredentialsProvider() {}

    @Override
    public List<MRGSMap> get()
    {
        List<MRGSMap> credentials = new ArrayList<>(1);

        MRGSMyGames myGames = MRGSMyGames.getInstance();
        if (myGames.isLoggedIn()) {
            // The cast requires the object returned by MRGSMyGames.getInstance to be a
            // MyGamesWrapper, because getAccessToken is called on that type.
            applyCredentials(credentials, ((MyGamesWrapper)myGames).getAccessToken());
        }

        return credentials;
    }

    private void applyCredentials(@NonNull List<MRGSMap> credentials, @Nullable MRGSAccessToken token)
    {
        // A null token adds nothing, so a logged-in state without a token still yields an empty
        // list.
        if (null != token) {

            MRGSMap network = new MRGSMap();
            network.put(J_NETWORK, NETWORK_MY_GAMES);
            network.put(J_TOKEN, token.getAccessToken());

            credentials.add(network);
        }
    }
}
