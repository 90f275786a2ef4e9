/*
 * Keeps the app id and storage key for the mobile login, plus a growing, ordered set of
 * permissions. The set starts with the default permission. addPermissions and getPermissions are
 * synchronized, so logins on different threads see a consistent set.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings of the mobile Facebook login: the Facebook app id, the key the token is stored with and
 * every permission requested so far (the login dialog always asks for all of them).
 */
public final class AppSettings {

    /**
     * Always the first permission in the set, since the constructor adds it before anything else.
     */
    private static final String DEFAULT_PERMISSION = "public_profile";

    @NonNull
    private final String facebookId;
    @NonNull
    private final String encryptString;
    /**
     * Insertion order is kept, so the dialog asks for the permissions in the order they were
     * requested; duplicates are dropped.
     */
    private final Set<String> permissions = new LinkedHashSet<>();

    public AppSettings(@NonNull String facebookId, @NonNull String encryptString) {
        this.facebookId = facebookId;
        this.encryptString = encryptString;
        // Added at construction, so getPermissions is never empty.
        permissions.add(DEFAULT_PERMISSION);
    }

    @NonNull
    public String getFacebookId() {
        return facebookId;
    }

    @NonNull
    public String getEncryptString() {
        return encryptString;
    }

    /**
     * A copy, so callers can keep it while more permissions are added.
     */
    @NonNull
    public synchronized List<String> getPermissions() {
        // Example: after adding email, getPermissions gives [public_profile, email].
        return new ArrayList<>(permissions);
    }

    /**
     * Null and empty entries are skipped; the others are added once and kept for later logins.
     */
    public synchronized void addPermissions(@NonNull Collection<String> newPermissions) {
        for (String permission : newPermissions) {
            // Entries are trimmed before being stored. " email " is stored as "email", and adding
            // "email" again later changes nothing.
            if (permission != null && !permission.trim().isEmpty()) {
                permissions.add(permission.trim());
            }
        }
    }
}
