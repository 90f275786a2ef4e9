/*
 * Groups the callback types that the social calls report through, such as friends lookups, sending
 * game requests, loading them and deleting one. Each type has a success method with its own
 * payload and an onError that carries an MRGSError.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * Callbacks of a social network's calls beyond sign-in: friends and game requests.
 */
public interface MRGSSocial {

    /**
     * Result of a friends or users request.
     */
    interface FriendsCallback {
        /**
         * The users found.
         */
        void onSuccess(List<MRGSUser> users);

        /**
         * Called when the lookup cannot complete, for example with no valid session or a missing
         * friends permission.
         */
        void onError(MRGSError error);
    }

    /**
     * Result of sending a game request.
     */
    interface GameRequestResultCallback {
        /**
         * The ids of the users the request went to.
         */
        void onSuccess(List<String> recipients);

        /**
         * Called when the dialog could not be shown or the request did not go through.
         */
        void onError(MRGSError error);
    }

    /**
     * Result of loading the game requests the user received.
     */
    interface GameRequestCallback {
        /**
         * The requests as the network lists them.
         */
        void onSuccess(MRGSList requests);

        /**
         * Called when the requests could not be loaded.
         */
        void onError(MRGSError error);
    }

    /**
     * Result of deleting a game request.
     */
    interface GameRequestDeleteCallback {
        /**
         * The request was deleted; no data comes with it.
         */
        void onSuccess();

        /**
         * Called when the delete was refused or failed.
         */
        void onError(MRGSError error);
    }
}
