/*
 * Stores one access token in a per-provider file in the auth directory and reads it back. save
 * converts the token to JSON, Base64-encodes it without line wrapping, passes the bytes through
 * MRGS.encode with the instance key, and writes the file. readToken reverses those steps. If that
 * yields nothing, it reads the same file again as a Parcel-marshalled TokenData. Read and write
 * failures are logged and become a null result or an abandoned write instead of an exception.
 * clear deletes the file, so a later readToken returns null.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccessTokenStorage {

    /**
     * File names resolved inside MRGSFileManager.getAuthPath(), one per factory method. Two
     * storages from the same factory share a file, and each save overwrites the other's token.
     */
    private static final String MYGAMES = "mygames.dat";
    private static final String AMAZON = "amzn.dat";

    /**
     * JSON keys shared by save and load(). J_REFRESH_TOKEN holds the token secret, not a separate
     * value.
     */
    private static final String J_ACCESS_TOKEN = "access_token";
    private static final String J_EXPIRED_TIME = "expired_time";
    private static final String J_GRANTED_SCOPES = "granted_scopes";
    private static final String J_REFRESH_TOKEN = "refresh_token";
    private static final String J_SOCIAL_ID = "social_id";

    private final String fileName;
    /**
     * The key bytes come from encryptString.getBytes() in the platform default charset. save and
     * both loaders must therefore use the same string to produce and read matching bytes.
     */
    private final String encryptString;

    @NonNull
    public static AccessTokenStorage createAmazonStorage(@NonNull String key) {
        return new AccessTokenStorage(key, AMAZON);
    }

    @NonNull
    public static AccessTokenStorage createMyGamesStorage(@NonNull String key) {
        return new AccessTokenStorage(key, MYGAMES);
    }

    private AccessTokenStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * The directory is resolved on every call rather than cached, so the file follows whatever
     * getAuthPath returns at that moment.
     */
    private File getTokenFile() {
        final File directory = new File(MRGSFileManager.getAuthPath());
        return new File(directory, fileName);
    }

    /**
     * The order is fixed: JSON, then Base64 with NO_WRAP, then MRGS.encode. load() undoes these
     * steps in reverse, so changing only one side makes stored tokens unreadable. Any exception,
     * including one from a null token or null scope list, is logged and not rethrown.
     */
    public void save(MRGSAccessToken accessToken) {
        try {
            final JSONArray grantedScopes = new JSONArray();
            for (String scope : accessToken.getGrantedScopes()) {
                grantedScopes.put(scope);
            }

            final JSONObject jsObject = new JSONObject();
            jsObject.put(J_SOCIAL_ID, accessToken.getSocialId());
            jsObject.put(J_ACCESS_TOKEN, accessToken.getAccessToken());
            jsObject.put(J_REFRESH_TOKEN, accessToken.getTokenSecret());
            // The expiration is stored as a JSON number and read back with optLong, so a missing
            // key comes back as 0.
            jsObject.put(J_EXPIRED_TIME, accessToken.getExpirationDate());
            jsObject.put(J_GRANTED_SCOPES, grantedScopes);

            final byte[] encryptedToken = MRGS.encode(Base64.encode(jsObject.toString().getBytes(), Base64.NO_WRAP), encryptString.getBytes());
            MRGSFileManager.writeFile(encryptedToken, getTokenFile());
        } catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't save token to storage, cause: " + e);
        }
    }

    @Nullable
    public MRGSAccessToken readToken(@NonNull String socialId) {
        MRGSAccessToken accessToken = load();

        if (accessToken == null) {
            accessToken = load(socialId);
        }

        return accessToken;
    }

    @Nullable
    private MRGSAccessToken load() {
        final byte[] encryptedToken = MRGSFileManager.readFile(getTokenFile());
        if (encryptedToken == null) {
            return null;
        }

        final byte[] key = encryptString.getBytes();
        final byte[] decodedToken = MRGS.decode(encryptedToken, key, false);
        if (decodedToken == null) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        final String tokenContent = new String(Base64.decode(decodedToken, Base64.NO_WRAP));
        // A payload that decodes to an empty string is rejected here, before JSON parsing is
        // attempted.
        if (MRGSStringUtils.isEmpty(tokenContent)) {
            MRGSLog.error("TokenStorage couldn't decode token");
            return null;
        }

        try {
            final JSONObject jsObject = new JSONObject(tokenContent);

            // Empty scope entries are dropped: a stored array ["a", "", "b"] comes back as ["a",
            // "b"]. A missing or empty array gives an empty list.
            final List<String> grantedScopes = new ArrayList<>();
            final JSONArray scopes = jsObject.optJSONArray(J_GRANTED_SCOPES);
            if (scopes != null && scopes.length() > 0) {
                for (int i = 0; i < scopes.length(); i++) {
                    if (MRGSStringUtils.isNotEmpty(scopes.optString(i))) {
                        grantedScopes.add(scopes.optString(i));
                    }
                }
            }

            // getString throws when the access token or secret key is absent, and build() throws
            // for an empty social id or access token. Both cases land in the catch and return
            // null. A missing social id becomes "" through optString, which makes build() throw.
            return AuthToken.builder(jsObject.optString(J_SOCIAL_ID))
                    .withAccessToken(jsObject.getString(J_ACCESS_TOKEN))
                    .withTokenSecret(jsObject.getString(J_REFRESH_TOKEN))
                    .withExpirationDate(jsObject.optLong(J_EXPIRED_TIME))
                    .withGrantedScopes(grantedScopes)
                    .build();
        } catch (Exception e) {
            MRGSLog.error("TokenStorage couldn't restore token from storage, cause: " + e);
            return null;
        }
    }

    @Nullable
    public MRGSAccessToken load(@NonNull String socialId) {
        final byte[] encryptedData = MRGSFileManager.readFile(getTokenFile());
        if (encryptedData == null) {
            return null;
        }

        final byte[] decryptedData = MRGS.decode(encryptedData, encryptString.getBytes(), false);
        if (decryptedData == null) {
            MRGSLog.error("TokenStorage can not decode old token.");
            return null;
        }

        try {
            // Any exception from unmarshalling or from build() is logged below, and null is
            // returned.
            final TokenData tokenData = MRGSParcelableUtil.unmarshall(decryptedData, TokenData.CREATOR);

            return AuthToken.builder(socialId)
                    .withAccessToken(tokenData.accessToken)
                    .withTokenSecret(tokenData.tokenSecret)
                    .withExpirationDate(tokenData.expirationDate)
                    .withGrantedScopes(tokenData.grantedScopes)
                    .build();
        } catch (Exception e) {
            MRGSLog.error(e);
            return null;
        }
    }

    /**
     * The boolean from delete is ignored, so a missing file or a failed delete goes unreported.
     */
    public void clear() {
        final File tokenFile = getTokenFile();
        tokenFile.delete();
    }

    /**
     * Read-only view of the stored parcel layout: two strings, a long, an int that is discarded,
     * then a string list. The reads in the constructor must keep this order to line up with the
     * stored bytes.
     */
    private static final class TokenData implements Parcelable {

        public static final Parcelable.Creator<TokenData> CREATOR
                = new Parcelable.Creator<TokenData>() {
            public TokenData createFromParcel(Parcel in) {
                return new TokenData(in);
            }

            public TokenData[] newArray(int size) {
                return new TokenData[size];
            }
        };

        private final String accessToken;
        private final String tokenSecret;
        private final long expirationDate;
        private final ArrayList<String> grantedScopes;

        private TokenData(Parcel in) {
            accessToken = in.readString();
            tokenSecret = in.readString();
            expirationDate = in.readLong();
            in.readInt(); // skipped value
            grantedScopes = in.createStringArrayList();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }
}
