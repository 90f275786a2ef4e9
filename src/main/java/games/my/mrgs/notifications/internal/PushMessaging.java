package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.utils.optional.Consumer;

/**
 * A push provider (Firebase Cloud Messaging, Huawei push): it is set up once and gives the token
 * under which the SDK's server sends push notifications to this device.
 */
public interface PushMessaging {

    /**
     * Sets the provider up; called once before getToken.
     */
    void initialize(Context context);

    /**
     * Hands the device's push token to callback, or null when the provider gives none.
     */
    void getToken(Consumer<String> callback);
}
