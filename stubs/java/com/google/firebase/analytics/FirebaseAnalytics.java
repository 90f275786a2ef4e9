// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): the real client hands its
// events to Google Play services' measurement service or Google's servers, which this host lacks. One
// instance per process; it keeps each logged event, its name and parameters, so a run can read them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps the event as "name {key=value, ...}", the parameters in key order ("name {}" without any).
     */
    public void logEvent(String name, Bundle params) {
        // Any name and parameters are kept as given, while Firebase Analytics checks event names,
        // such as reserved prefixes, and drops events that break its rules.
        final StringBuilder event = new StringBuilder(name).append(" {");
        if (params != null) {
            final List<String> keys = new ArrayList<>(params.keySet());
            keys.sort(null);
            String separator = "";
            for (String key : keys) {
                event.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        synchronized (events) {
            events.add(event.append('}').toString());
        }
    }

    /**
     * The events logged so far, oldest first.
     */
    public List<String> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
