package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import games.my.mrgs.MRGSError;

/**
 * Result of {@link MRGSAuthentication#getUserAvatar}.
 */
public interface MRGSAvatarCallback {

    /**
     * The user's avatar image.
     */
    void onSuccess(Bitmap avatar);

    /**
     * The avatar could not be loaded.
     */
    void onError(MRGSError error);
}
