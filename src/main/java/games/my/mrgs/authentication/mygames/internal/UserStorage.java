/*
 * Saves, loads and deletes one user profile in a file, so it survives restarts. save writes the
 * user's fields as JSON, Base64-encodes them and encrypts them with MRGS.encode and the key. load
 * undoes those steps with MRGS.decode and rebuilds the user through AuthUser.builder. Only
 * createMyGamesStorage creates instances, and nothing is cached, so every call reads or writes the
 * file again. save and load both turn the same key string into bytes, so reading a file needs the
 * string it was written with.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.util.Base64;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

import org.json.JSONObject;

/**
 * Keeps the signed-in user of one provider in its own file under the auth directory, next to the
 * token that AccessTokenStorage keeps, encrypted with the key given at creation. The layout is the
 * token's: JSON, Base64-encoded, then encrypted.
 */
final class UserStorage {

    /**
     * Name of the only file this class creates; each instance uses its own fileName.
     */
    private static final String MYGAMES = "mygames_user.dat";

    /**
     * JSON keys of the saved file, read back by load under the same names. Renaming one makes
     * older files lose that field, or fail to load for the two ids, which load reads with
     * getString.
     */
    private static final String J_USER_ID = "user_id";
    private static final String J_SOCIAL_ID = "social_id";
    private static final String J_NICK_NAME = "nick_name";
    private static final String J_FIRST_NAME = "first_name";
    private static final String J_LAST_NAME = "last_name";
    private static final String J_MIDDLE_NAME = "middle_name";
    private static final String J_FULL_NAME = "full_name";
    private static final String J_BIRTH_DATE = "birth_date";
    private static final String J_GENDER = "gender";
    private static final String J_AVATAR_URL = "avatar_url";
    private static final String J_LOCATION = "location";

    private final String fileName;
    /**
     * Turned into bytes with getBytes() for both MRGS.encode and MRGS.decode.
     */
    private final String encryptString;

    @NonNull
    static UserStorage createMyGamesStorage(@NonNull String key) {
        return new UserStorage(key, MYGAMES);
    }

    private UserStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * Resolved on every call, like the token file, so it follows the file manager's auth path.
     */
    private File getUserFile() {
        final File directory = new File(MRGSFileManager.getAuthPath());
        return new File(directory, fileName);
    }

    /**
     * Failures are logged and swallowed; a user that could not be saved is absent on the next load.
     */
    void save(@NonNull MRGSUser user) {
        try {
            // JSONObject.put removes a key whose value is null. A null field is therefore missing
            // from the file, and optString reads it back as "", while a null user id or social id
            // makes load fail.
            final JSONObject jsObject = new JSONObject();
            jsObject.put(J_USER_ID, user.getUserId());
            jsObject.put(J_SOCIAL_ID, user.getSocialId());
            jsObject.put(J_NICK_NAME, user.getNickName());
            jsObject.put(J_FIRST_NAME, user.getFirstName());
            jsObject.put(J_LAST_NAME, user.getLastName());
            jsObject.put(J_MIDDLE_NAME, user.getMiddleName());
            jsObject.put(J_FULL_NAME, user.getFullName());
            jsObject.put(J_BIRTH_DATE, user.getBirthDate());
            jsObject.put(J_GENDER, user.getGender());
            jsObject.put(J_AVATAR_URL, user.getAvatarUrl());
            jsObject.put(J_LOCATION, user.getLocation());

            // NO_WRAP gives Base64 without line breaks, and these encoded bytes, not the JSON
            // text, are what gets encrypted.
            final byte[] encryptedUser = MRGS.encode(Base64.encode(jsObject.toString().getBytes(), Base64.NO_WRAP), encryptString.getBytes());
            MRGSFileManager.writeFile(encryptedUser, getUserFile());
        } catch (Exception e) {
            MRGSLog.error("UserStorage couldn't save user to storage, cause: " + e);
        }
    }

    /**
     * Empty when nothing was saved, or the file cannot be decrypted or parsed.
     */
    @NonNull
    Optional<MRGSUser> load() {
        final byte[] encryptedUser = MRGSFileManager.readFile(getUserFile());
        if (encryptedUser == null) {
            return Optional.empty();
        }

        // A null result ends the load like a missing file, but is logged.
        final byte[] decodedUser = MRGS.decode(encryptedUser, encryptString.getBytes(), false);
        if (decodedUser == null) {
            MRGSLog.error("UserStorage couldn't decode user");
            return Optional.empty();
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into an empty result.
            final String userContent = new String(Base64.decode(decodedUser, Base64.NO_WRAP));
            if (MRGSStringUtils.isEmpty(userContent)) {
                MRGSLog.error("UserStorage couldn't decode user");
                return Optional.empty();
            }

            // Text that is not JSON throws JSONException, which is also caught below.
            final JSONObject jsObject = new JSONObject(userContent);
            // The user id and social id are required; build() rejects empty ones and the catch
            // below turns that into an empty result.
            final MRGSUser user = AuthUser.builder(jsObject.getString(J_USER_ID), jsObject.getString(J_SOCIAL_ID))
                    .withNickName(jsObject.optString(J_NICK_NAME))
                    .withFirstName(jsObject.optString(J_FIRST_NAME))
                    .withLastName(jsObject.optString(J_LAST_NAME))
                    .withMiddleName(jsObject.optString(J_MIDDLE_NAME))
                    .withFullName(jsObject.optString(J_FULL_NAME))
                    .withBirthDate(jsObject.optString(J_BIRTH_DATE))
                    .withGender(jsObject.optString(J_GENDER))
                    .withAvatarUrl(jsObject.optString(J_AVATAR_URL))
                    .withLocation(jsObject.optString(J_LOCATION))
                    .build();
            return Optional.of(user);
        } catch (Exception e) {
            MRGSLog.error("UserStorage couldn't restore user from storage, cause: " + e);
            return Optional.empty();
        }
    }

    /**
     * A missing file counts the same as a cleared one.
     */
    void clear() {
        final File userFile = getUserFile();
        userFile.delete();
    }
}
