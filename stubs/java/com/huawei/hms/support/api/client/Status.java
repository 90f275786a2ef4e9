package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Stand-in for HMS Core's call status (HMS Core is not part of this code): a status code and
 * message, and for calls that need the user, the resolution that opens the screen asking them. The
 * stand-in store resolves with a plain Intent and never with a PendingIntent.
 */
public class Status {

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, String statusMessage, Intent resolutionIntent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolutionIntent = resolutionIntent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Intent getResolutionIntent() {
        return resolutionIntent;
    }

    public PendingIntent getResolution() {
        // This stub always returns null, even when hasResolution is true; the real Status returns
        // the PendingIntent it was given.
        return null;
    }

    public boolean hasResolution() {
        return resolutionIntent != null;
    }
}
