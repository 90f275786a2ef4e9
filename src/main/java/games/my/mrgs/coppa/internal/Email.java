/*
 * An immutable record of one sent confirmation request: the parent's address, the server's token
 * for it, and when it was sent. create stamps the current time. Code in this package can use the
 * constructor to rebuild a request with a timestamp it already has.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

/**
 * A parent's e-mail address a confirmation request went to, with the token the server gave that
 * request and the time it was sent (milliseconds since the epoch).
 */
public final class Email {

    private final String email;
    private final String token;
    private final long timestamp;

    Email(@NonNull String email, @NonNull String token, long timestamp) {
        this.email = email;
        this.token = token;
        this.timestamp = timestamp;
    }

    /**
     * A request sent now.
     */
    @NonNull
    public static Email create(@NonNull String email, @NonNull String token) {
        // System.currentTimeMillis follows the device's wall clock, so a changed clock shifts
        // later comparisons against this timestamp.
        return new Email(email, token, System.currentTimeMillis());
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    @NonNull
    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "Email{email='" + email + "', token='" + token + "', timestamp=" + timestamp + '}';
    }
}
