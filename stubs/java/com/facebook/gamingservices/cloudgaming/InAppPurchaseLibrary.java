package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook's cloud-gaming in-app purchase library: each call is a request to the
 * cloud-gaming daemon, which is FacebookCloudStandIn (the catalog a run registers and the
 * purchases the player has not consumed). The daemon answers with real com.facebook.GraphResponse
 * objects on the main looper, where the real library calls back asynchronously. Error answers
 * carry a real com.facebook.FacebookRequestError, which needs FacebookSdk to be initialized.
 */
public final class InAppPurchaseLibrary {

    private InAppPurchaseLibrary() {
    }

    /** Answers an empty JSON object: the purchase service is ready. */
    public static void onReady(Context context, DaemonRequest.Callback callback) {
        onMainLooper(() -> callback.onCompleted(FacebookCloudStandIn.ready()));
    }

    /** Answers the catalog: a JSON array of products (also under "data" of the JSON object). */
    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        onMainLooper(() -> callback.onCompleted(FacebookCloudStandIn.catalog()));
    }

    /** Answers the player's unconsumed purchases as a JSON array (also under "data"). */
    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        onMainLooper(() -> callback.onCompleted(FacebookCloudStandIn.purchases()));
    }

    /**
     * Shows the payment dialog for productID. Answers the purchase JSON object when the player
     * paid, otherwise an error with code FacebookCloudStandIn.ERROR_USER_CANCELED.
     */
    public static void purchase(Context context, String productID, String developerPayload,
                                DaemonRequest.Callback callback) {
        onMainLooper(() -> callback.onCompleted(FacebookCloudStandIn.purchase(productID, developerPayload)));
    }

    /** Consumes the unconsumed purchase with purchaseToken; answers {"success":true}. */
    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        onMainLooper(() -> callback.onCompleted(FacebookCloudStandIn.consume(purchaseToken)));
    }

    private static void onMainLooper(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
