/*
 * Shared setup and browser play for the Facebook tests. start switches on the Facebook module with
 * a fixed app id, starts the SDK, and points the Graph client at the test server. It also makes
 * the device look online with a Custom Tabs browser installed. A dialog then runs as openedDialog
 * (set up the custom-tab activity the SDK started), dialogUrl (the address it opened) and answer
 * (browse that address and feed the last one back as a deep link). login chains these steps, and
 * awaitNative reads the resulting engine callbacks.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import com.my.mcsocial.MCSocialCpp;

import engine.NativeCalls;

import games.my.mrgs.authentication.facebook.internal.mobile.ui.FacebookCustomTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Starts the SDK with its Facebook module on, with a Custom Tabs browser on the device, and plays
 * the browser's part of the Facebook dialogs the SDK opens in a custom tab.
 */
final class FacebookRun {
    static final String FB_APP_ID = "555000111";
    /** Where the dialogs end: the app's Facebook address. */
    static final String REDIRECT = "fbconnect://cct." + FB_APP_ID;

    private FacebookRun() {}

    static void start() throws Exception {
        // Set before SdkRun.start, so the SDK starts with the Facebook module on and FB_APP_ID as
        // its app id.
        System.setProperty("mrgs.moduleSettings",
                "{\"Facebook\": {\"appId\": \"" + FB_APP_ID + "\", \"enable\": true}}");
        SdkRun.start();
        // Read from SdkRun.server, so it can only come after start has run.
        System.setProperty("facebook.graph.host", SdkRun.server.graphHost());
        installBrowser();
        connectWifi();
    }

    /** A device online over Wi-Fi (Robolectric's default network has no internet capability). */
    private static void connectWifi() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Only the active network gets these capabilities; any other network keeps Robolectric's
        // defaults.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A browser that offers the Custom Tabs service, as on a device with Chrome. */
    private static void installBrowser() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // The activity and its VIEW filter for http and https make web links resolve to this
        // browser; the service below is found by the Custom Tabs connection action.
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.android.chrome",
                "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /** The custom-tab activity the SDK just started, set up (it opens its tab). */
    static ActivityController<FacebookCustomTabActivity> openedDialog() {
        // Takes the next start queued on the SDK's activity, so each call consumes one start.
        Intent started = shadowOf(SdkRun.activity).getNextStartedActivity();
        // setup runs the activity through create, start and resume, during which it opens the tab
        // that dialogUrl reads.
        return Robolectric.buildActivity(FacebookCustomTabActivity.class, started).setup();
    }

    /** The dialog URL the activity's custom tab opened. */
    static String dialogUrl(ActivityController<FacebookCustomTabActivity> dialog) {
        // The tab is launched for a result from the custom-tab activity, so its intent sits in
        // that activity's started-for-result queue; the intent's data is the dialog address.
        return shadowOf(dialog.get()).getNextStartedActivityForResult().intent.getDataString();
    }

    /** The page's part: browses the dialog and hands where it ended (the app-scheme redirect) back. */
    static String answer(ActivityController<FacebookCustomTabActivity> dialog, String url) throws Exception {
        List<String> visited = SdkRun.server.browse(url);
        String end = visited.get(visited.size() - 1);
        redirect(dialog, end);
        return end;
    }

    /** The redirect reaching the screen Android resolves it to, as the deep link the browser opens. */
    static void redirect(ActivityController<FacebookCustomTabActivity> dialog, String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the link as Android would checks that the manifest routes the fbconnect
        // address to FacebookCustomTabActivity; a failed check names the url.
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(url, FacebookCustomTabActivity.class.getName(), screen == null ? null : screen.activityInfo.name);
        // Delivered as a new intent to the running activity rather than as a fresh launch, as when
        // the browser hands the link back.
        dialog.newIntent(link);
    }

    /** Signs in on the login dialog with the account's token; gives the onLoginSuccess native. */
    static String login(String token) throws Exception {
        SdkRun.server.signInFacebook(token);
        MCSocialCpp.login(MRGSAuthenticationNetwork.FACEBOOK.getValue());
        ActivityController<FacebookCustomTabActivity> dialog = openedDialog();
        answer(dialog, dialogUrl(dialog));
        return awaitNative("onLoginSuccess");
    }

    /** The one call of the native once it came. */
    static String awaitNative(String name) throws InterruptedException {
        // The supplier gives null until the native has been called, so SdkRun.await keeps polling;
        // calls is null when the wait ends without one.
        List<String> calls = SdkRun.await(() -> NativeCalls.named(name).isEmpty() ? null : NativeCalls.named(name));
        // Several calls join with "; ", so comparing against one call's text also catches a
        // repeat.
        return calls == null ? null : String.join("; ", calls);
    }

    static byte[] png() {
        // A 2×2 red bitmap compressed to PNG gives real image bytes; PNG is lossless, so quality
        // 100 changes nothing.
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
