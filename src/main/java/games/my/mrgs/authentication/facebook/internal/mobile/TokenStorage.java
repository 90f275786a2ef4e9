/*
 * Persists a single Facebook token to one file and reads it back. save turns the token into JSON
 * holding the access token, expiry and granted scopes, Base64-encodes the UTF-8 text without line
 * wraps, passes it through MRGS.encode with the key bytes and writes it. load undoes those steps
 * in reverse order, and clear deletes the file. All three are synchronized on the instance, so
 * they never interleave on one storage, and every failure ends in a log line or an empty result
 * instead of an exception.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.util.Base64;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the Facebook token in its own file in the auth directory, as Base64 JSON encrypted with
 * the key given at creation.
 */
final class TokenStorage {

    /**
     * The name is fixed, so each auth directory holds a single stored token.
     */
    private static final String FILE_NAME = "fb.dat";

    /**
     * These keys are shared by save and load; changing one makes load miss that field in files
     * already written.
     */
    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_EXPIRED_TIME = "expired_time";
    private static final String J_GRANTED_SCOPES = "granted_scopes";

    /**
     * The bytes of this string go to both MRGS.encode and MRGS.decode, so load needs the same
     * string that save used.
     */
    @NonNull
    private final String encryptString;

    TokenStorage(@NonNull String encryptString) {
        this.encryptString = encryptString;
    }

    /**
     * The directory is resolved on every call, so it follows the file manager.
     */
    private File getTokenFile() {
        return new File(MRGSFileManager.getAuthPath(), FILE_NAME);
    }

    /**
     * Failures are logged; a token that could not be saved is missing on the next load.
     */
    synchronized void save(@NonNull Token token) {
        try {
            final JSONArray scopes = new JSONArray();
            // An empty scope collection is stored as an empty JSON array.
            for (String scope : token.getGrantedScope()) {
                scopes.put(scope);
            }
            final JSONObject json = new JSONObject();
            json.put(J_ACCESS_TOKEN, token.getAccessToken());
            json.put(J_EXPIRED_TIME, token.getExpireDate());
            json.put(J_GRANTED_SCOPES, scopes);

            // Base64 comes first and encryption second; load decrypts first and Base64-decodes
            // second.
            final byte[] encoded = Base64.encode(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            MRGSFileManager.writeFile(MRGS.encode(encoded, encryptString.getBytes()), getTokenFile());
        } catch (Exception e) {
            MRGSLog.error("MRGSFacebook couldn't save token, cause: " + e);
        }
    }

    /**
     * Empty when nothing is stored or the file cannot be read back; an expired token is still
     * returned, the caller decides what to do with it.
     */
    @NonNull
    synchronized Optional<Token> load() {
        final byte[] encrypted = MRGSFileManager.readFile(getTokenFile());
        // A null read is taken as nothing stored and is not logged.
        if (encrypted == null) {
            return Optional.empty();
        }
        try {
            final byte[] decrypted = MRGS.decode(encrypted, encryptString.getBytes(), false);
            if (decrypted == null) {
                MRGSLog.error("MRGSFacebook couldn't decode stored token");
                return Optional.empty();
            }
            final String content = new String(Base64.decode(decrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
            if (MRGSStringUtils.isEmpty(content)) {
                MRGSLog.error("MRGSFacebook couldn't decode stored token");
                return Optional.empty();
            }

            final JSONObject json = new JSONObject(content);
            // getString throws when the key is absent, which the catch below turns into an empty
            // result; an empty value also gives empty.
            final String accessToken = json.getString(J_ACCESS_TOKEN);
            if (MRGSStringUtils.isEmpty(accessToken)) {
                return Optional.empty();
            }
            final List<String> scopes = new ArrayList<>();
            // Scopes are optional: a missing array gives an empty list, and empty entries are
            // dropped, so ["email","","public_profile"] loads as [email, public_profile].
            final JSONArray array = json.optJSONArray(J_GRANTED_SCOPES);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    final String scope = array.optString(i);
                    if (MRGSStringUtils.isNotEmpty(scope)) {
                        scopes.add(scope);
                    }
                }
            }
            // optLong yields 0 when the expiry is missing or not a number.
            return Optional.of(new Token(accessToken, json.optLong(J_EXPIRED_TIME), scopes));
        } catch (Exception e) {
            MRGSLog.error("MRGSFacebook couldn't restore token, cause: " + e);
            return Optional.empty();
        }
    }

    synchronized void clear() {
        final File file = getTokenFile();
        // A file that does not exist counts as already cleared; only a failed delete is logged.
        if (file.exists() && !file.delete()) {
            MRGSLog.error("MRGSFacebook couldn't delete stored token");
        }
    }
}
