/*
 * Holds a Facebook access token, its expiry as an absolute time on the MRGS.timeUnix clock, and
 * the granted scopes. A token is built from an auth Bundle by fromBundle, restored from a Parcel,
 * or created directly, and refresh and updateGrantedPermissions keep it current. Most accessors
 * and mutators synchronize on the instance. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Token implements Parcelable {

    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String GRANTED_SCOPE_KEY = "granted_scope";
    public static final String EXPIRES_IN_KEY = "expires_in";
    public static final String FRIENDS_SCOPE = "user_friends";

    private String token;
    private long expireDate;
    private List<String> grantedScope;

    public static Token fromBundle(final Bundle bundle) {

        final String accessToken = bundle.getString(ACCESS_TOKEN_KEY);
        // expires_in is relative, so it is added to the current time: with timeUnix 1000 and
        // expires_in 3600, expireDate becomes 4600.
        final long validSec = Utility.getBundleLong(bundle, EXPIRES_IN_KEY);
        final long expirationTime = MRGS.timeUnix() + validSec;
        final String permissionsString = bundle.getString(GRANTED_SCOPE_KEY);
        final List<String> permissions = new ArrayList<>();
        if (permissionsString != null) {
            // Splits on commas without trimming, e.g. "email,user_friends" gives two entries,
            // while "email, user_friends" keeps a leading space on the second.
            permissions.addAll(Arrays.asList(permissionsString.split(",")));
        }

        return new Token(accessToken, expirationTime, permissions);
    }

    protected Token(Parcel in) {
        token = in.readString();
        expireDate = in.readLong();
        // Reads in the order writeToParcel writes: string, long, then list.
        grantedScope = in.createStringArrayList();
    }

    public Token(String token, long expire, List<String> grantedScope) {
        this.token = token;
        this.expireDate = expire;
        // The copy keeps later changes to the caller's list out of this token; a null list throws
        // NullPointerException here.
        this.grantedScope = new ArrayList<>(grantedScope);
    }

    public synchronized void refresh(MRGSMap tokenMap) {

        // An empty or missing access_token keeps the current token; expires_at is taken as an
        // absolute time and replaces expireDate only when positive.
        String accessToken = (String) tokenMap.get(ACCESS_TOKEN_KEY);
        if (!MRGSStringUtils.isEmpty(accessToken)) {
            this.token = accessToken;
        }

        Integer expirationTime = (Integer) tokenMap.get("expires_at");
        if (expirationTime != null && expirationTime > 0) {
            this.expireDate = expirationTime;
        }
    }

    public boolean hasScope(String scope) {
        return grantedScope.contains(scope);
    }

    public synchronized void updateGrantedPermissions(List<String> list) {
        grantedScope.clear();
        grantedScope.addAll(list);
    }

    public synchronized List<String> getGrantedScope() {
        // Returns the internal list itself, so the caller sees later updateGrantedPermissions
        // changes.
        return grantedScope;
    }

    public synchronized String getAccessToken() {
        return token;
    }

    public synchronized long getExpireDate() {
        return expireDate;
    }

    public synchronized boolean isValid() {
        // A null token is invalid, and expiry equal to the current time already counts as expired.
        return token != null && expireDate > MRGS.timeUnix();
    }

    public synchronized boolean isGameLogin() {
        // A token with the "GG" prefix is reported as a game login.
        return token != null && token.startsWith("GG");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expireDate);
        dest.writeStringList(grantedScope);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android Parcelable uses CREATOR to rebuild Token instances and arrays from a Parcel.
     */
    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
