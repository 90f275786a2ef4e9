/*
 * Singleton that keeps pending links in an in-memory list, locked on that list, and mirrors it as
 * a JSON array in shared preferences. Each entry point first calls restore, which loads the saved
 * array once, on the first call that has a context. It then queues or picks entries and sends them
 * outside the lock. onResult removes an entry or counts a failure, then rewrites the saved array.
 * The unsaved inFlight flag keeps a link from being sent twice at once.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the tracking links of the campaigns (impression, start, complete, click, mute and error
 * links): a plain GET to each, through the SDK's REST client. A link waits in a queue, kept in the
 * shared preferences, until it is answered with a code below 400. One that fails is tried again
 * when the device is next online (an "online" action answered) or the application comes back to
 * the foreground, and is given up, with a metric, after MAX_ATTEMPTS failures.
 */
public enum AdTrackingLinkManager {

    INSTANCE;

    private static final String PREFERENCES = "MRGSAdvertisingTracking";
    private static final String KEY_PENDING = "pending_links";
    private static final String J_URL = "url";
    private static final String J_ATTEMPTS = "attempts";
    /**
     * A link is dropped on its third failure; the count survives restarts because it is saved with
     * the URL.
     */
    private static final int MAX_ATTEMPTS = 3;

    private static final class PendingLink {
        final String url;
        int attempts;
        /**
         * Kept in memory only; restored entries start false, so a link in flight when the process
         * ended is sent again.
         */
        boolean inFlight;

        PendingLink(String url, int attempts) {
            this.url = url;
            this.attempts = attempts;
        }
    }

    private final List<PendingLink> pending = new ArrayList<>();
    /**
     * Null until restore first gets a context; while it is null, save does nothing and the queue
     * lives only in memory.
     */
    private SharedPreferences preferences;

    /**
     * Queues the links and calls them at once. Links without an http(s) scheme are skipped.
     */
    void track(Context context, List<String> links) {
        if (links == null || links.isEmpty()) {
            return;
        }
        final List<PendingLink> toSend = new ArrayList<>();
        // restore runs before the links are added, so saved links load first and the new ones are
        // appended after them.
        synchronized (pending) {
            restore(context);
            for (String link : links) {
                if (!isWebLink(link)) {
                    MRGSLog.d("AdTrackingLinkManager skips tracking link: " + link);
                    continue;
                }
                // Marked in flight while still under the lock, so a concurrent flush cannot pick
                // the same entry.
                final PendingLink entry = new PendingLink(link.trim(), 0);
                entry.inFlight = true;
                pending.add(entry);
                toSend.add(entry);
            }
            save();
        }
        // Requests start outside the lock; callbacks may arrive on other threads and take the lock
        // in onResult.
        send(toSend);
    }

    /**
     * The device is online: calls every waiting link again.
     */
    public void update(Context context) {
        flush(context);
    }

    /**
     * The application came to the foreground: calls every waiting link again.
     */
    public void onStart(Activity activity) {
        flush(activity.getApplicationContext());
    }

    /**
     * The application went to the background: the queue is written out as it is now.
     */
    public void onStop(Activity activity) {
        synchronized (pending) {
            // Without restore, a queue that was never loaded would not be saved at all; with it,
            // the saved links are merged in before the write.
            restore(activity.getApplicationContext());
            save();
        }
    }

    private void flush(Context context) {
        final List<PendingLink> toSend = new ArrayList<>();
        synchronized (pending) {
            restore(context);
            for (PendingLink entry : pending) {
                // Only idle entries are picked, so repeated online or foreground events do not
                // duplicate a request still waiting for its answer.
                if (!entry.inFlight) {
                    entry.inFlight = true;
                    toSend.add(entry);
                }
            }
        }
        send(toSend);
    }

    private void send(List<PendingLink> links) {
        for (PendingLink entry : links) {
            final HttpRequest request = new HttpRequest.Builder().url(entry.url).build();
            TransferManager.requestAsync(request, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onResult(entry, false, e.toString());
                }

                @Override
                public void onResponse(Call call, HttpResponse response) {
                    // Any code below 400 counts as delivered, 3xx included; 4xx and 5xx count as a
                    // failed attempt, just like an IOException.
                    final boolean delivered = response.code() < 400;
                    onResult(entry, delivered, response.code() + " " + response.message());
                }
            });
        }
    }

    private void onResult(PendingLink entry, boolean delivered, String outcome) {
        boolean givenUp = false;
        synchronized (pending) {
            // Cleared first, so a failed entry that stays queued can be picked by the next flush.
            entry.inFlight = false;
            if (delivered) {
                pending.remove(entry);
            } else {
                entry.attempts++;
                // Failures one and two keep the link with attempts at 1 and 2; the third raises it
                // to 3, which equals MAX_ATTEMPTS, so the link is removed and a metric is reported
                // after the lock is released.
                if (entry.attempts >= MAX_ATTEMPTS) {
                    pending.remove(entry);
                    givenUp = true;
                }
            }
            save();
        }
        if (delivered) {
            MRGSLog.vp("AdTrackingLinkManager " + entry.url + " answered " + outcome);
        } else {
            MRGSLog.d("AdTrackingLinkManager " + entry.url + " failed (" + entry.attempts + "): " + outcome);
            if (givenUp) {
                AdvertisingMetrics.trackingLinkError(entry.url);
            }
        }
    }

    private static boolean isWebLink(String link) {
        if (link == null) {
            return false;
        }
        final String lower = link.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Reads the saved queue once a context is there; links queued before stay. Holds the lock.
     */
    private void restore(Context context) {
        // The body runs at most once per process: once preferences is set, later calls return at
        // once, and a null context defers the load.
        if (preferences != null || context == null) {
            return;
        }
        preferences = MRGSSharedPreferences.newInstance(context, PREFERENCES);
        final String saved = preferences.getString(KEY_PENDING, null);
        if (saved == null) {
            return;
        }
        final List<PendingLink> restored = new ArrayList<>();
        try {
            final JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                // Saved items without a web URL are dropped; a missing attempt count reads as 0.
                if (item != null && isWebLink(item.optString(J_URL, null))) {
                    restored.add(new PendingLink(item.optString(J_URL), item.optInt(J_ATTEMPTS)));
                }
            }
        } catch (JSONException e) {
            // If the array itself fails to parse, nothing is restored, and the next save
            // overwrites the unreadable value.
            MRGSLog.error("AdTrackingLinkManager can not read the saved links", e);
        }
        // Saved links go to the front, ahead of any queued in memory before the first context, so
        // older links stay first.
        pending.addAll(0, restored);
    }

    /**
     * Holds the lock.
     */
    private void save() {
        if (preferences == null) {
            return;
        }
        final JSONArray array = new JSONArray();
        try {
            for (PendingLink entry : pending) {
                array.put(new JSONObject().put(J_URL, entry.url).put(J_ATTEMPTS, entry.attempts));
            }
        } catch (JSONException e) {
            MRGSLog.error("AdTrackingLinkManager can not save the links", e);
            return;
        }
        // The whole array is rewritten on each change; apply commits it asynchronously.
        preferences.edit().putString(KEY_PENDING, array.toString()).apply();
    }
}
