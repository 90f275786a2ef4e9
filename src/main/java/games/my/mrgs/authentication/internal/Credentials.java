/*
 * Mutable holder that pairs a fixed social id with a user id, a user profile and an access token,
 * each set separately through its own setter. Any of the three may be null at a given moment, so
 * callers must check each getter. Nothing keeps userId in step with user.getUserId().
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

public final class Credentials implements MRGSCredentials {

    /**
     * Index from social network
     */
    @NonNull
    private final String socialId;

    /**
     * User id
     */
    @Nullable
    private String userId;

    /**
     * Authenticated user
     */
    @Nullable
    private MRGSUser user;

    /**
     * User access token
     */
    @Nullable
    private MRGSAccessToken accessToken;

    public Credentials(@NonNull final String socialId) {
        this.socialId = socialId;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Nullable
    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(final @Nullable String userId) {
        this.userId = userId;
    }

    @Nullable
    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(final @Nullable MRGSUser user) {
        this.user = user;
    }

    @Nullable
    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(final @Nullable MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @NonNull
    @Override
    public String toString() {
        // The nested user and token are rendered with their own toString methods, and an unset one
        // prints as null.
        return "MRGSCredentials{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", accessToken=" + accessToken +
                '}';
    }
}
