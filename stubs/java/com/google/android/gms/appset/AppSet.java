package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play services' app set id API (Play services can't run here): the lookup
 * fails as on a device without Play services.
 */
public final class AppSet {

    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient() {
            @Override
            public Task<AppSetIdInfo> getAppSetIdInfo() {
                return Tasks.forException(new IllegalStateException("Google Play services is not available on this device"));
            }
        };
    }
}
