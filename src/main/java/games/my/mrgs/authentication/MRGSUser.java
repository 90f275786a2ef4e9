package games.my.mrgs.authentication;

import android.os.Parcelable;

/**
 * Class that represents users social profile.
 *
 * Provides information about social network {@link MRGSUser}
 * properties.
 *
 */
public interface MRGSUser extends Parcelable {
    /**
     * Identifier of the user at the social network's side.
     *
     * @return string value.
     */
    String getSocialId();

    /**
     * User identifier on the game server.
     *
     * @return string value
     */
    String getUserId();

    /**
     * Get user nickname.
     *
     * Get the user nickname in a social network.
     *
     * @return string value.
     */
    String getNickName();

    /**
     * Get display name.
     *
     * A name which will be displayed at the UI.
     *
     * @return string value.
     */
    String getDisplayName();

    /**
     * Get first name.
     *
     * Get the first name of the user.
     *
     * @return string value.
     */
    String getFirstName();

    /**
     * Get middle name.
     *
     * Get the middle name of the user.
     *
     * @return string value.
     */
    String getMiddleName();

    /**
     * Get last name.
     *
     * Get user last name string value.
     *
     * @return string value.
     */
    String getLastName();

    /**
     * Get user full name.
     *
     * Get the full name of the user.
     *
     * @return string value.
     */
    String getFullName();

    /**
     * Get gender string value
     *
     * Get textual representation of user gender.
     *
     * @return string value.
     */
    String getGender();

    /**
     * Get user birthday string value.
     *
     * @return string value.
     */
    String getBirthDate();

    /**
     * Users location string value
     *
     * Get a string representation of the user location in a
     * social network.
     *
     * @return string value.
     */
    String getLocation();

    /**
     * Get user avatar URL.
     *
     * Returns social network avatar URL of the user.
     *
     * @return string URL value.
     */
    String getAvatarUrl();

}
