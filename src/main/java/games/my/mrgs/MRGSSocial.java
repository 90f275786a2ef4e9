/*
 * Builds one request per social event, all with the same shape: the action under GET and a POST
 * map that post() seeds with the current user id and the network name. setUserInfo and setFriends
 * flatten Android Bundles into MRGSMap trees so they serialize like any other value. send is the
 * single gate: it drops the request when the service is not initialized and otherwise appends it
 * to MRGSTransferManager's buffer.
 */
package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The SDK's record of the player's social networks. The sign-in modules report each sign-in, the
 * signed-in social user, the number of friends and the invites sent; each report goes to the SDK
 * server as a pub/api.php action, with the game's current user (MRGSUsers) as "userId" and the
 * network as "social". Reports made before MRGService started are dropped with an error log.
 */
public final class MRGSSocial {

    private static final String ACTION_LOGIN = "socialLogin";
    private static final String ACTION_USER_INFO = "socialUserInfo";
    private static final String ACTION_FRIENDS = "socialFriends";
    private static final String ACTION_INVITE = "socialInvite";

    private static final String J_SOCIAL = "social";
    private static final String J_INFO = "info";
    private static final String J_COUNT = "count";
    private static final String J_FRIENDS = "friends";

    private MRGSSocial() {
    }

    /**
     * A sign-in to the network social succeeded.
     */
    public static void onLogin(String social) {
        MRGSLog.d("MRGSSocial#onLogin: " + social);
        send("onLogin", ACTION_LOGIN, post(social));
    }

    /**
     * The signed-in social user: the Bundle holds "social" (the network), the user's fields
     * ("userId", "name", "nick", "birthDate", "gender", "avatarUrl") and, while a token is held,
     * "accessToken", "tokenSecret" and "expirationDate". Its entries are sent under "info".
     */
    public static void setUserInfo(Bundle userInfo) {
        // A null Bundle is accepted: social becomes null, which post() turns into an empty string,
        // and info becomes an empty map.
        final String social = userInfo == null ? null : userInfo.getString(J_SOCIAL);
        MRGSLog.d("MRGSSocial#setUserInfo: " + social);
        final MRGSMap post = post(social);
        post.put(J_INFO, toMap(userInfo));
        send("setUserInfo", ACTION_USER_INFO, post);
    }

    /**
     * The signed-in user of the network social has count friends; friends holds any details
     * about them, sent under "friends".
     */
    public static void setFriends(String social, int count, Bundle friends) {
        MRGSLog.d("MRGSSocial#setFriends: " + social + ", count: " + count);
        final MRGSMap post = post(social);
        post.put(J_COUNT, count);
        post.put(J_FRIENDS, toMap(friends));
        send("setFriends", ACTION_FRIENDS, post);
    }

    /**
     * The player invited count friends of the network social.
     */
    public static void onInvite(String social, int count) {
        MRGSLog.d("MRGSSocial#onInvite: " + social + ", count: " + count);
        final MRGSMap post = post(social);
        post.put(J_COUNT, count);
        send("onInvite", ACTION_INVITE, post);
    }

    private static MRGSMap post(String social) {
        final MRGSMap post = new MRGSMap();
        // With no current user, the id is sent as an empty string rather than left out.
        post.put(MRGSDefine.J_USER_ID, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        // A null network is likewise sent as an empty string, so the key is always present.
        post.put(J_SOCIAL, social == null ? "" : social);
        return post;
    }

    /**
     * A Bundle's entries as a map; nested Bundles become maps too, a null Bundle an empty map.
     */
    @SuppressWarnings("deprecation")
    private static MRGSMap toMap(Bundle bundle) {
        final MRGSMap map = new MRGSMap();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Bundle.get(String) is deprecated in favour of the typed getters, hence the
                // suppression; it returns a value of any type. Null values are skipped, so a key
                // mapped to null is absent from the map. Nested Bundles recurse, so {a:1,
                // b:Bundle{c:"x"}} becomes {a:1, b:{c:"x"}} as maps.
                final Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    map.put(key, toMap((Bundle) value));
                } else if (value != null) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    private static void send(String method, String action, MRGSMap post) {
        // The check runs only after the public method has built its map and logged, so a rejected
        // call still leaves its debug line.
        if (!MRGService.getInstance().isInitialized()) {
            MRGSLog.error("MRGSSocial#" + method + " skipped, cause: MRGService wasn't initialized");
            return;
        }
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap(MRGSDefine.J_ACTION, action));
        request.put(MRGSDefine.J_POST, post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
