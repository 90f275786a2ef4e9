/*
 * Answers device facts for the SDK from Android system services, reached through MRGService's
 * application context, so every call needs that context set. The singleton holds no state, and
 * each getter asks the system afresh. Two calls are asynchronous. getGeoIpInfo fetches the country
 * over HTTP on a background thread and reports on the main thread. getSendDictionary waits for the
 * OpenUDID, then collects locale, reachability, screen size and advertising identifiers into the
 * device map sent with applicationRun.
 */
package games.my.mrgs;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * What the SDK knows about the device: locale, network, identifiers and display sizes, plus the
 * device part of the applicationRun request and the country by geo-ip.
 */
public final class MRGSDevice {

    /**
     * Reachability values: no network, Wi-Fi (or any other non-cellular network), cellular.
     */
    private static final int NOT_REACHABLE = 0;
    private static final int REACHABLE_VIA_WIFI = 1;
    private static final int REACHABLE_VIA_WWAN = 2;

    /**
     * Applies to connecting and to reading separately, so each of the two may wait 15 seconds
     * before the request fails.
     */
    private static final int GEO_IP_TIMEOUT_MILLIS = 15000;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MRGSDevice instance;

    /**
     * Receives the device dictionary, an MRGSMap.
     */
    public interface Callback {
        void callback(Object dictionary);
    }

    /**
     * The server's geo-ip answer.
     */
    public static final class GeoIpInfo {

        private final String country;

        GeoIpInfo(@NonNull String country) {
            this.country = country;
        }

        /**
         * Country code as the server gave it, e.g. "RU".
         */
        @NonNull
        public String getCountry() {
            return country;
        }
    }

    private MRGSDevice() {
    }

    @NonNull
    public static MRGSDevice getInstance() {
        // Reads the field once into a local, so the fast path costs one volatile read. The second
        // check under the lock keeps two racing threads from creating two instances.
        MRGSDevice result = instance;
        if (result == null) {
            synchronized (MRGSDevice.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSDevice();
                }
            }
        }
        return result;
    }

    /**
     * Language of the current locale, e.g. "ru".
     */
    @NonNull
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Country of the current locale, e.g. "RU"; empty when the locale names none.
     */
    @NonNull
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * NOT_REACHABLE, REACHABLE_VIA_WIFI or REACHABLE_VIA_WWAN for the active network.
     */
    public int getReachability() {
        final ConnectivityManager manager =
                (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network falls through to NOT_REACHABLE by way of the null
        // capabilities.
        final Network network = manager != null ? manager.getActiveNetwork() : null;
        final NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return NOT_REACHABLE;
        }
        // Any network with internet that is not cellular, Ethernet included, counts as Wi-Fi.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? REACHABLE_VIA_WWAN : REACHABLE_VIA_WIFI;
    }

    /**
     * The advertising id, or "" while none is known or the known one is not valid.
     */
    @NonNull
    public String getAdvertisingId() {
        final String id = DeviceUtils.getAdvertisingId();
        return id != null ? id : "";
    }

    @Nullable
    public String getAndroidId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hands the OpenUDID to the consumer, right away once known, else after it is resolved.
     */
    public void getOpenUDID(@NonNull Consumer<String> consumer) {
        OpenUDID.getInstance().retrieveOpenUDID(context(), consumer);
    }

    /**
     * Asks the server's geo-ip endpoint in the background. The callback always runs, on the main
     * thread, with the answer and no error, or with no answer and the error.
     */
    public void getGeoIpInfo(@NonNull BiConsumer<GeoIpInfo, MRGSError> callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            // Exactly one of info and error ends up set on every path, which the callback's
            // contract relies on.
            GeoIpInfo info = null;
            MRGSError error = null;
            HttpURLConnection connection = null;
            try {
                // The cast throws ClassCastException if the service instance is another
                // implementation; like any other exception, that becomes error -1.
                final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().getGEO();
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(GEO_IP_TIMEOUT_MILLIS);
                connection.setReadTimeout(GEO_IP_TIMEOUT_MILLIS);
                final int code = connection.getResponseCode();
                // Any status other than 200, 204 included, is reported with the HTTP code as the
                // error code.
                if (code != HttpURLConnection.HTTP_OK) {
                    error = new MRGSError(code, "HTTP Response error");
                } else {
                    final MRGSMap answer = MRGSJson.mapWithString(MRGSStreamUtils.streamToString(connection.getInputStream()));
                    // A null parse result, or a country that is missing or not a string, leads to
                    // error -1 with the decode message.
                    final Object country = answer != null ? answer.get(MRGSDefine.J_COUNTRY) : null;
                    if (country instanceof String) {
                        info = new GeoIpInfo((String) country);
                    } else {
                        error = new MRGSError(-1, "Can not decode response");
                    }
                }
            } catch (Exception e) {
                MRGSLog.error("MRGSDevice#getGeoIpInfo failed", e);
                // String.valueOf turns a null exception message into the text null.
                error = new MRGSError(-1, String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Copied into final locals because the lambda may capture only effectively final
            // variables, which info and error are not.
            final GeoIpInfo result = info;
            final MRGSError resultError = error;
            MRGSThreadUtil.invokeInUiThread(() -> callback.accept(result, resultError));
        });
    }

    /**
     * Builds the device part of the applicationRun request once the OpenUDID is known, and hands
     * it to the callback as an MRGSMap holding the "device" map.
     */
    public void getSendDictionary(@NonNull Callback callback) {
        // Everything below runs when the OpenUDID arrives, so the values reflect that moment. The
        // callback runs on whichever thread the consumer is called on.
        getOpenUDID(openUDID -> {
            final MRGSMap device = new MRGSMap();
            // A null OpenUDID leaves the device id out rather than sending null.
            if (openUDID != null) {
                device.put(MRGSDefine.J_DEVICE_ID, openUDID);
            }
            device.put("platform", "Android");
            device.put("systemVersion", Build.VERSION.RELEASE);
            device.put("manufacturer", Build.MANUFACTURER);
            device.put("model", Build.MODEL);
            device.put(MRGSDefine.J_LANGUAGE, getLanguage());
            device.put(MRGSDefine.J_COUNTRY, getCountry());
            device.put("reachability", getReachability());
            device.put("screenWidth", getScreenWidth());
            device.put("screenHeight", getScreenHeight());
            // These identifiers are added only when DeviceUtils reports them, so the map may lack
            // these keys.
            if (DeviceUtils.hasAdvertisingId()) {
                device.put(MRGSDefine.J_IDFA, DeviceUtils.getAdvertisingId());
            }
            if (DeviceUtils.hasVendorId()) {
                device.put(MRGSDefine.J_IDFV, DeviceUtils.getVendorId());
            }
            device.put(MRGSDefine.J_MOB_TRACKING_ENABLED, AdvertisingIdClientWrapper.getClient().hasId());
            // Wrapped so the caller receives a map whose single key holds the device map.
            callback.callback(new MRGSMap(MRGSDefine.J_DEVICE, device));
        });
    }

    /**
     * Width in pixels of the whole screen, system bars included.
     */
    public int getScreenWidth() {
        return screenMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return screenMetrics().heightPixels;
    }

    /**
     * Width in pixels of the area the app draws in.
     */
    public int getApplicationWidth() {
        // Comes from the resource display metrics, which leave out system decorations, so it can
        // be smaller than getScreenWidth.
        return context().getResources().getDisplayMetrics().widthPixels;
    }

    public int getApplicationHeight() {
        return context().getResources().getDisplayMetrics().heightPixels;
    }

    @NonNull
    private static Context context() {
        // Needs MRGService to hold its application context; without one, callers here throw
        // NullPointerException on first use.
        return MRGService.getAppContext();
    }

    @NonNull
    private static DisplayMetrics screenMetrics() {
        final Context context = context();
        final DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        final DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical size of the default display, whatever the size
        // of the app's window.
        manager.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        return metrics;
    }
}
