/*
 * Persists the COPPA flow's state in one preferences file: the pending e-mail requests as a JSON
 * array string, a count of accepted confirmations and an adult-user flag. readEmails and
 * writeEmails convert between that string and Email objects, each holding an address, a token and
 * a timestamp. The methods that touch the e-mail list or read and then write the count are
 * synchronized on the instance, so calls on one instance do not interleave. The plain flag and
 * count queries read without the lock.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the COPPA flow remembers between runs, in the app's private preferences: the e-mail
 * requests still waiting for a parent's confirmation, how many confirmations were accepted and
 * whether the user was found old enough.
 */
public final class CoppaStorage {

    private static final String PREFERENCES_NAME = "mrgs_coppa";
    private static final String KEY_EMAILS = "pending_emails";
    private static final String KEY_ACCEPTED_EMAILS = "accepted_emails";
    private static final String KEY_ACCEPTED_ADULT_USER = "accepted_adult_user";
    private static final String J_EMAIL = "email";
    private static final String J_TOKEN = "token";
    private static final String J_TIMESTAMP = "timestamp";

    private final SharedPreferences preferences;

    public CoppaStorage(@NonNull Context context) {
        preferences = MRGSSharedPreferences.newInstance(context, PREFERENCES_NAME);
    }

    /**
     * The pending requests in the order they were written; a new list each call, free to change.
     * An entry that cannot be read is left out.
     */
    @NonNull
    public synchronized List<Email> readEmails() {
        final List<Email> emails = new ArrayList<>();
        // null means nothing was ever written or the list was cleared; either way the result is an
        // empty list.
        final String saved = preferences.getString(KEY_EMAILS, null);
        if (saved == null) {
            return emails;
        }
        try {
            final JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                // An entry needs both email and token. A missing timestamp is allowed, and optLong
                // turns it into 0.
                if (item == null || !item.has(J_EMAIL) || !item.has(J_TOKEN)) {
                    MRGSLog.error("CoppaStorage: skipped a broken e-mail entry: " + array.opt(i));
                    continue;
                }
                emails.add(new Email(item.getString(J_EMAIL), item.getString(J_TOKEN), item.optLong(J_TIMESTAMP)));
            }
        } catch (JSONException e) {
            // If the saved string is not a JSON array, nothing is returned. If an entry fails
            // later in the loop, the entries already added are kept.
            MRGSLog.error("CoppaStorage: saved e-mails are broken", e);
        }
        return emails;
    }

    /**
     * Replaces the pending requests with emails.
     */
    public synchronized void writeEmails(@NonNull List<Email> emails) {
        final JSONArray array = new JSONArray();
        // The whole array is built before anything is saved, so a JSONException leaves the stored
        // list as it was.
        try {
            for (Email email : emails) {
                array.put(new JSONObject()
                        .put(J_EMAIL, email.getEmail())
                        .put(J_TOKEN, email.getToken())
                        .put(J_TIMESTAMP, email.getTimestamp()));
            }
        } catch (JSONException e) {
            MRGSLog.error("CoppaStorage: could not write e-mails", e);
            return;
        }
        // An empty list is saved as "[]", which readEmails turns back into an empty list, just as
        // it does for a cleared key.
        preferences.edit().putString(KEY_EMAILS, array.toString()).apply();
    }

    public synchronized void clearEmails() {
        preferences.edit().remove(KEY_EMAILS).apply();
    }

    public boolean hasSavedPendingEmails() {
        // Parses the whole saved list just to test whether it is empty; entries that cannot be
        // read do not count.
        return !readEmails().isEmpty();
    }

    /**
     * Counts one more parent's confirmation.
     */
    public synchronized void trackAcceptedEmail() {
        // The read and the write happen under the instance lock, so two concurrent calls add two.
        // Example: a stored count of 2 becomes 3, visible in memory right after apply.
        final int accepted = preferences.getInt(KEY_ACCEPTED_EMAILS, 0);
        preferences.edit().putInt(KEY_ACCEPTED_EMAILS, accepted + 1).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        // Reads without the lock; any count above 0 gives true.
        return preferences.getInt(KEY_ACCEPTED_EMAILS, 0) > 0;
    }

    public void trackAcceptedAdultUser() {
        // Only ever set to true here; in this class only clear removes it.
        preferences.edit().putBoolean(KEY_ACCEPTED_ADULT_USER, true).apply();
    }

    public boolean wasAcceptedAdultUser() {
        return preferences.getBoolean(KEY_ACCEPTED_ADULT_USER, false);
    }

    /**
     * Forgets everything: pending requests, confirmations and the adult user.
     */
    public synchronized void clear() {
        // Removes every key in this file, including the counter and the adult flag, not only the
        // e-mails.
        preferences.edit().clear().apply();
    }
}
