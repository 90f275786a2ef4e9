/*
 * Shared start-up used by every test class in this JVM. It starts StandInServer, points the SDK at
 * it through the mrgs.host property, seeds config, server data and promo banners, then builds a
 * resumed Activity and calls MRGService.service with a delegate that records its callbacks. All
 * state is static and filled once; later start calls return at once, so tests in one JVM share the
 * server, the activity and the SDK's state. idle, await and awaitActions are the waiting helpers
 * the tests use for work the SDK does off the calling thread.
 */
package games.my.mrgs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import server.StandInServer;

/**
 * Starts the server stand-in and the SDK once per test JVM, as MRGServiceCpp.init does
 * (surefire runs each test class in a JVM of its own), and waits for the SDK's background work.
 */
final class SdkRun {
    static final String APP_ID = "1234";
    static final String SECRET = "secret";
    /** The remote config the server stand-in gives; a test may set it before start. */
    static String config = "{\"testProject\":true}";

    static StandInServer server;
    static ActivityController<Activity> controller;
    static Activity activity;
    static final List<String> delegateCalls = new ArrayList<>();

    private SdkRun() {}

    /**
     * synchronized and guarded by server being set, so only the first caller starts anything;
     * config and any system properties must therefore be set before the first call.
     */
    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new StandInServer().start();
        // Set before MRGService.service so the SDK sends its requests to this server.
        System.setProperty("mrgs.host", server.host());
        server.setConfig(APP_ID, config);
        server.setServerData(APP_ID, "{\"event\":\"x2\"}");
        server.setPromoBanners(APP_ID, "{\"banners\":[]}");
        // setup() takes the activity through create, start and resume, so the SDK is started from
        // an activity already in the foreground.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        MRGService.service(activity, APP_ID, SECRET, new MRGSServerData.MRGSServerDataDelegate() {
            @Override
            public void loadServerDataDidFinished(MRGSMap data) {
                delegateCalls.add("serverData " + data.asJsonString());
            }

            @Override
            public void loadPromoBannersDidFinished(MRGSMap promo) {
                delegateCalls.add("promoBanners " + promo.asJsonString());
            }
        });
        // Runs the main-looper work that starting the service posted.
        idle();
    }

    static void idle() {
        // Runs only tasks already posted to Robolectric's main looper; work on other threads is
        // not waited for, which is why await loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            T result = condition.get();
            // Stops on any non-null value that is not Boolean.FALSE, so a supplier may return a
            // boolean or an object-or-null. On timeout the last value is returned instead of
            // throwing: a supplier that keeps returning false yields false after about 10 s, and
            // the caller's assertion decides.
            if ((result != null && !Boolean.FALSE.equals(result)) || System.currentTimeMillis() > end) {
                return result;
            }
            // The pause gives other threads time to finish and post their results before the
            // looper is drained again.
            Thread.sleep(20);
        }
    }

    /** The requests of action once there are count of them. */
    static List<StandInServer.Request> awaitActions(String action, int count) throws InterruptedException {
        // Null until the server holds at least count requests for action, so await keeps polling;
        // then the full list is returned, which may hold more than count.
        return await(() -> server.actions(action).size() >= count ? server.actions(action) : null);
    }
}
