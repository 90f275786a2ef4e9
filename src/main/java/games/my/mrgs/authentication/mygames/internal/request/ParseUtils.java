/*
 * Converts one user map from an auth answer into an MRGSUser with a fixed social id, turning every
 * field into text through asString.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;

/**
 * Reads the "user" object of the MyGames auth endpoint's answers into an MRGSUser.
 */
final class ParseUtils {

    /**
     * Every parsed user gets this social id, whatever the map holds.
     */
    private static final String SOCIAL_ID = "mygames";

    // MyGames profile fields
    private static final String J_USER_ID = "id";
    private static final String J_USER_NICK = "nick";
    private static final String J_USER_FIRST_NAME = "first_name";
    private static final String J_USER_LAST_NAME = "last_name";
    private static final String J_USER_BIRTHDAY = "birthday";
    private static final String J_USER_GENDER = "gender";
    private static final String J_USER_AVATAR = "avatar";
    private static final String J_USER_LOCATION = "location";

    /**
     * Values may arrive as JSON numbers as well as strings (an id of 12345 gives "12345"); missing
     * fields become empty strings, and a missing id becomes "-1", as for the other networks.
     */
    @NonNull
    static MRGSUser parseUser(@NonNull MRGSMap userMap) {
        // Absent and null ids both come back as "" here, which the next check replaces.
        String id = asString(userMap.get(J_USER_ID));
        if (id.isEmpty()) {
            id = "-1";
        }
        return AuthUser.builder(id, SOCIAL_ID)
                .withNickName(asString(userMap.get(J_USER_NICK)))
                .withFirstName(asString(userMap.get(J_USER_FIRST_NAME)))
                .withLastName(asString(userMap.get(J_USER_LAST_NAME)))
                .withBirthDate(asString(userMap.get(J_USER_BIRTHDAY)))
                .withGender(asString(userMap.get(J_USER_GENDER)))
                .withAvatarUrl(asString(userMap.get(J_USER_AVATAR)))
                .withLocation(asString(userMap.get(J_USER_LOCATION)))
                .build();
    }

    /**
     * Null (absent or JSON null) gives "", anything else its text; a whole-number Double is written
     * without the fraction, so 12345.0 gives "12345".
     */
    @NonNull
    private static String asString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double) {
            final double number = (Double) value;
            // rint equals the number only for whole values, so 12.5 keeps its fraction. NaN fails
            // the test and prints "NaN". The infinity check keeps infinity from casting to
            // Long.MAX_VALUE, so it prints as "Infinity".
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return String.valueOf((long) number);
            }
        }
        // Strings are returned unchanged, and other objects give their text, e.g. Boolean true
        // gives "true" and Long 7 gives "7".
        return String.valueOf(value);
    }

    private ParseUtils() {
    }
}
