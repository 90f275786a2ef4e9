/*
 * Copies an SDK access token into a plain object with public fields for native code, using empty
 * strings and 0 in place of a missing token or missing values.
 */
package com.my.mcsocial;

import games.my.mrgs.authentication.MRGSAccessToken;

/**
 * A sign-in token as native code reads it: plain public fields, never null. An empty instance
 * (empty strings, expiration 0) stands for "no token".
 */
public class MRGSAuthInfo {
    public String accessToken = "";
    public String tokenSecret = "";
    /**
     * Unix time in seconds; 0 or less means no expiration (or no token).
     */
    public long expirationDate;

    public MRGSAuthInfo() {
    }

    /**
     * Copies the token's fields; a null string becomes "".
     */
    public static MRGSAuthInfo FromMRGSAccessToken(MRGSAccessToken token) {
        // A null token yields the default instance unchanged.
        MRGSAuthInfo info = new MRGSAuthInfo();
        if (token != null) {
            info.accessToken = token.getAccessToken() == null ? "" : token.getAccessToken();
            info.tokenSecret = token.getTokenSecret() == null ? "" : token.getTokenSecret();
            info.expirationDate = token.getExpirationDate();
        }
        return info;
    }

    @Override
    public String toString() {
        return "MRGSAuthInfo{accessToken='" + accessToken + "', tokenSecret='" + tokenSecret
                + "', expirationDate=" + expirationDate + "}";
    }
}
