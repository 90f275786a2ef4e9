/*
 * Fetches the current user's friend list from the Graph "me/friends" endpoint and turns it into
 * MRGSUser objects. The inherited execute runs a GET on a background thread and returns the
 * decoded JSON map. parseFriends reads that map's "data" array, and the list or the error is then
 * posted to the UI thread for the caller's FriendsRequestCallback.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements request to load friends of the current user.
 */
public final class FriendsRequest extends GraphRequest {

    public interface FriendsRequestCallback {

        void onSuccess(List<MRGSUser> users);

        void onError(MRGSError error);
    }

    public FriendsRequest(Token token) {
        super(token, "me/friends");
    }
    /**
     * Returns an immutable empty list when the response has no "data" entry; otherwise it returns
     * one user per array element, in response order.
     */
    private List<MRGSUser> parseFriends(MRGSMap data) {
        MRGSList listOfUsers = (MRGSList)data.get("data");
        if (listOfUsers != null) {
            ArrayList<MRGSUser> users = new ArrayList<MRGSUser>(listOfUsers.size());
            for (Object userObj : listOfUsers) {
                // The token's game-login flag, which also chose the Graph host, is passed to the
                // parser with each entry.
                users.add(FacebookUtils.parseUser((MRGSMap)userObj, token.isGameLogin()));
            }
            return users;
        }
        return Collections.emptyList();
    }

    public void execute(final FriendsRequestCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                final List<MRGSUser> friends = parseFriends(data);
                // Parsing runs on the background thread; only the callback itself is moved to the
                // UI thread.
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(friends));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }
}
