/*
 * Wraps the MRGS Facebook game-request calls used for gifts: sending a request, listing pending
 * requests and deleting one. Each call is asynchronous, and its success or error callback hands a
 * Runnable to MCSocialCpp.threadHelper, which runs the native method for that outcome. Results
 * reach native code as strings, with several request ids joined by commas.
 */
package com.my.mcsocial;

import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.MRGSFacebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MCSocialFacebookHelper {
    static final String TAG = "MCSocialFacebookHelper";
    public static void sendGiftRequest(final String objectId, final String action, final String usersIds, final String title, final String message)
    {
        Log.i(TAG, "Call facebookSendGift with params: " + objectId + ", " + action + ", " + usersIds + ", " + title + ", " + message);

        // An empty string gives an empty list; otherwise "1,2,3" splits into three ids.
        final List<String> list = usersIds.equals("") ? Collections.<String>emptyList() : new ArrayList<>(Arrays.asList(usersIds.split(",")));

        MRGSFacebook.getInstance().sendGameRequest(message, title, false, new MRGSSocial.GameRequestResultCallback() {
            @Override
            public void onSuccess(List<String> list) {
                MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Gift request success! ");
                        onGiftRequestSuccess("1");
                    }
                });
            }

            @Override
            public void onError(final MRGSError mrgsError) {
                MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                    @Override
                    public void run() {
                        onGiftRequestError("Gift request failed! " + mrgsError.getErrorText());
                    }
                });
            }
        });
    }

    public static void checkRequests()
    {
        MRGSFacebook.getInstance().getGameRequests(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList mrgsList) {
                try {
                    String requestIds = "";
                    for(Object object : mrgsList)
                    {
                        // Joins ids with commas and no trailing separator, so items 11, 22 and 33
                        // become "11,22,33"; an empty list gives "".
                        requestIds +=  (requestIds.length() >  0 ? ("," + String.valueOf(object)) : String.valueOf(object));
                    }

                    final String finalRequestIds = requestIds;
                    MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                        @Override
                        public void run() {
                            onCheckRequestsSuccess(finalRequestIds);
                        }
                    });

                } catch (final Exception e) {
                    // Any exception while building the string is reported as an error, and no
                    // partial list is sent.
                    MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                        @Override
                        public void run() {
                            onCheckRequestsError(e.toString());
                        }
                    });
                }
            }

            @Override
            public void onError(final MRGSError mrgsError) {
                MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                    @Override
                    public void run() {
                        onCheckRequestsError(mrgsError.toString());
                    }
                });
            }
        });
    }

    private static void deleteRequestWithId(final String requestId) {
        MRGSFacebook.getInstance().deleteGameRequest(requestId, new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success echoes back the id that was asked for, so native code can match
                        // the reply to its request.
                        onDeleteRequestSuccess(requestId);
                    }
                });
            }

            @Override
            public void onError(MRGSError mrgsError) {
                MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
                    @Override
                    public void run() {
                        // The MRGS error text is dropped, and native code receives this fixed
                        // message in its place.
                        onDeleteRequestError("Incorrect response");
                    }
                });
            }
        });
    }

    public static native void onGiftRequestSuccess(final String requestId);
    public static native void onGiftRequestError(final String errorString);
    public static native void onCheckRequestsSuccess(final String requestIds);
    public static native void onCheckRequestsError(final String errorString);
    public static native void onDeleteRequestSuccess(final String requestId);
    public static native void onDeleteRequestError(final String errorString);
}
