/*
 * Immutable MRGSUser profile for one user at one social provider. Builder requires a user id and a
 * social id and turns every unset optional field into the empty string, so all getters return
 * non-null strings. getDisplayName picks the first usable name from the full name, first plus last
 * name, and nickname. Equality and hashing use userId only, so two users with the same id but
 * different social ids compare equal.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Container with user information
 */
public final class AuthUser implements MRGSUser {

    /**
     * Typed to MRGSUser so callers can unparcel through the interface; newArray likewise returns
     * an MRGSUser array.
     */
    public static final Parcelable.Creator<MRGSUser> CREATOR = new Parcelable.Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(final Parcel source) {
            return new AuthUser(source);
        }

        @Override
        public MRGSUser[] newArray(final int size) {
            return new MRGSUser[size];
        }
    };

    /**
     * User id
     */
    @NonNull
    private final String userId;

    /**
     * User name
     */
    @NonNull
    private final String nickName;

    /**
     * User first name
     */
    @NonNull
    private final String firstName;

    /**
     * User last name
     */
    @NonNull
    private final String lastName;

    /**
     * User middle name
     */
    @NonNull
    private final String middleName;

    /**
     * User full name
     */
    @NonNull
    private final String fullName;

    /**
     * User birthday
     */
    @NonNull
    private final String birthDate;

    /**
     * User gender
     */
    @NonNull
    private final String gender;

    /**
     * User avatar url
     */
    @NonNull
    private final String avatarUrl;

    /**
     * User location
     */
    @NonNull
    private final String location;

    /**
     * User social id
     */
    @NonNull
    private final String socialId;

    private AuthUser(@NonNull final Builder builder) {
        userId = builder.userId;
        nickName = builder.nickName;
        firstName = builder.firstName;
        lastName = builder.lastName;
        middleName = builder.middleName;
        fullName = builder.fullName;
        birthDate = builder.birthDate;
        gender = builder.gender;
        avatarUrl = builder.avatarUrl;
        location = builder.location;
        socialId = builder.socialId;
    }

    private AuthUser(@NonNull final Parcel in) {
        // This order differs from the field declarations: fullName comes before firstName, and
        // location before gender. It must match writeToParcel exactly.
        this.userId = in.readString();
        this.nickName = in.readString();
        this.fullName = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.middleName = in.readString();
        this.birthDate = in.readString();
        this.location = in.readString();
        this.gender = in.readString();
        this.avatarUrl = in.readString();
        // The social id is written last in the Parcel layout.
        this.socialId = in.readString();
    }

    /**
     * Getting {@link Builder} for {@link AuthUser} initiation
     *
     * @param userId   user id
     * @param socialId social id
     * @return {@link Builder} for {@link AuthUser} initiation
     */
    @NonNull
    public static Builder builder(@NonNull final String userId, @NonNull final String socialId) {
        return new Builder(userId, socialId);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getNickName() {
        return nickName;
    }

    @NonNull
    @Override
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    @Override
    public String getLastName() {
        return lastName;
    }

    @NonNull
    @Override
    public String getMiddleName() {
        return middleName;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullName;
    }

    @NonNull
    @Override
    public String getDisplayName() {
        // Empty strings count as missing, not just nulls. With fullName empty, firstName "A" and
        // lastName "B" give "A B", and firstName "A" with an empty lastName gives "A". All three
        // name sources empty gives "No Name". middleName is never used here.
        if (MRGSStringUtils.isNotEmpty(fullName)) {
            return fullName;
        }
        else if (MRGSStringUtils.isNotEmpty(firstName)) {
            return MRGSStringUtils.isNotEmpty(lastName) ? firstName + " " + lastName : firstName;
        }
        else if (MRGSStringUtils.isNotEmpty(nickName)) {
            return nickName;
        }
        else {
            return "No Name";
        }
    }

    @NonNull
    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @NonNull
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String getLocation() {
        return location;
    }

    @NonNull
    @Override
    public String getGender() {
        return gender;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The social id is written last, so it survives a parcel round trip.
     */
    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int flags) {
        parcel.writeString(userId);
        parcel.writeString(nickName);
        parcel.writeString(fullName);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(middleName);
        parcel.writeString(birthDate);
        parcel.writeString(location);
        parcel.writeString(gender);
        parcel.writeString(avatarUrl);
        parcel.writeString(socialId);
    }

    @Override
    public boolean equals(final Object o) {
        // Only the exact AuthUser class can be equal, and only userId is compared. hashCode uses
        // the same field, so the two stay consistent in hash-based collections.
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        final AuthUser authUser = (AuthUser) o;
        return userId.equals(authUser.userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", gender='" + gender + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", location='" + location + '\'' +
                ", socialId=" + socialId +
                '}';
    }

    /**
     * Builder for {@link AuthUser} instances.
     * User id and social id are required, all other fields are optional.
     * See {@link #getUserId}, {@link #getSocialId}
     */
    public static final class Builder {

        private final String userId;
        private final String socialId;

        private String nickName;
        private String firstName;
        private String lastName;
        private String middleName;
        private String fullName;
        private String birthDate;
        private String gender;
        private String avatarUrl;
        private String location;

        private Builder(@NonNull final String userId, @NonNull final String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        @NonNull
        public Builder withNickName(@Nullable final String nickName) {
            this.nickName = nickName;
            return this;
        }

        @NonNull
        public Builder withFirstName(@Nullable final String firstName) {
            this.firstName = firstName;
            return this;
        }

        @NonNull
        public Builder withLastName(@Nullable final String lastName) {
            this.lastName = lastName;
            return this;
        }

        @NonNull
        public Builder withMiddleName(@Nullable final String middleName) {
            this.middleName = middleName;
            return this;
        }

        @NonNull
        public Builder withFullName(@Nullable final String fullName) {
            this.fullName = fullName;
            return this;
        }

        @NonNull
        public Builder withBirthDate(@Nullable final String birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        @NonNull
        public Builder withGender(@Nullable final String gender) {
            this.gender = gender;
            return this;
        }

        @NonNull
        public Builder withAvatarUrl(@Nullable final String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        @NonNull
        public Builder withLocation(@Nullable final String location) {
            this.location = location;
            return this;
        }

        @NonNull
        public MRGSUser build() {
            // Both required ids are checked through Preconditions before any optional field is
            // given a default.
            Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty");
            Preconditions.checkStringNotEmpty(socialId, "socialId cannot be null");

            // Each null optional field becomes "" on the builder itself, which is what makes the
            // @NonNull getters hold. A repeated build() sees the already-filled values.
            if (nickName == null) {
                nickName = "";
            }

            if (firstName == null) {
                firstName = "";
            }

            if (lastName == null) {
                lastName = "";
            }

            if (middleName == null) {
                middleName = "";
            }

            if (fullName == null) {
                fullName = "";
            }

            if (birthDate == null) {
                birthDate = "";
            }

            if (gender == null) {
                gender = "";
            }

            if (avatarUrl == null) {
                avatarUrl = "";
            }

            if (location == null) {
                location = "";
            }

            return new AuthUser(this);
        }
    }
}
