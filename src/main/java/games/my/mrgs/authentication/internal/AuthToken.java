/*
 * Immutable MRGSAccessToken value, created through Builder or from a Parcel. build() requires a
 * non-empty social id and access token and replaces a null scope list with an empty one. The
 * Parcel constructor skips those checks and takes the stored values as they are. writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.List;

/**
 * Represent access token for authentication client provider
 */
public final class AuthToken implements MRGSAccessToken {

    /**
     * Creator used by the Parcelable mechanism; it delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        @Override
        public AuthToken createFromParcel(Parcel source) {
            return new AuthToken(source);
        }

        @Override
        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    /**
     * Access token
     */
    @NonNull
    private final String accessToken;

    /**
     * The secret key that is used for refreshing authentication
     */
    @Nullable
    private final String tokenSecret;

    /**
     * Timestamp of token expiration in UNIX time
     */
    private final long expirationDate;

    /**
     * List of application permissions for this token
     */
    @NonNull
    private final List<String> grantedScopes;

    /**
     * Index from social network
     */
    @NonNull
    private final String socialId;

    private AuthToken(@NonNull final Builder builder) {
        socialId = builder.socialId;
        accessToken = builder.accessToken;
        tokenSecret = builder.tokenSecret;
        expirationDate = builder.expirationDate;
        // The scope list is assigned by reference. Changes made to the list passed to
        // withGrantedScopes after build() therefore show through getGrantedScopes.
        grantedScopes = builder.grantedScopes;
    }

    private AuthToken(@NonNull final Parcel in) {
        // Read order is socialId, accessToken, tokenSecret, expirationDate, then scopes, exactly
        // matching writeToParcel.
        socialId = in.readString();
        accessToken = in.readString();
        tokenSecret = in.readString();
        expirationDate = in.readLong();
        grantedScopes = in.createStringArrayList();
    }

    @NonNull
    public static Builder builder(@NonNull final String socialId) {
        return new Builder(socialId);
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @NonNull
    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public long getExpirationDate() {
        // A value of 0 or less means no expiry: AuthUtils.isExpired and isAlmostExpired both
        // return false for it.
        return expirationDate;
    }

    @NonNull
    @Override
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenSecret='" + tokenSecret + '\'' +
                ", expirationDate=" + expirationDate +
                ", grantedScopes=" + grantedScopes +
                ", socialId=" + socialId +
                '}';
    }

    /**
     * Only socialId is fixed when the builder is created. The setters may be called in any order
     * and repeated, and the last value wins. tokenSecret may stay null, and expirationDate
     * defaults to 0.
     */
    public static final class Builder {

        private final String socialId;
        private String accessToken;
        private String tokenSecret;
        private long expirationDate;
        private List<String> grantedScopes;

        private Builder(@NonNull final String socialId) {
            this.socialId = socialId;
        }

        @NonNull
        public Builder withAccessToken(@Nullable final String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        @NonNull
        public Builder withTokenSecret(@Nullable final String tokenSecret) {
            this.tokenSecret = tokenSecret;
            return this;
        }

        @NonNull
        public Builder withExpirationDate(final long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        @NonNull
        public Builder withGrantedScopes(@Nullable final List<String> grantedScopes) {
            this.grantedScopes = grantedScopes;
            return this;
        }

        @NonNull
        public AuthToken build() {
            // Both checks throw IllegalArgumentException. AccessTokenStorage catches it and
            // returns null when stored data is incomplete.
            if (MRGSStringUtils.isEmpty(socialId)) {
                throw new IllegalArgumentException("Social id cannot be null or empty.");
            }
            if (MRGSStringUtils.isEmpty(accessToken)) {
                throw new IllegalArgumentException("Access token cannot be null or empty.");
            }

            if (grantedScopes == null) {
                // The empty list is written back to the builder, so a second build() call also
                // gets a non-null list.
                grantedScopes = Collections.emptyList();
            }

            return new AuthToken(this);
        }
    }
}
