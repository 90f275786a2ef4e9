/*
 * Checks device info, the geo-IP country, the user id lifecycle, the integration check, metric
 * batching, crash and cheater reports, and sharing. Each test runs on an SDK freshly started in
 * setUp, and checks what the StandInServer recorded or what the callbacks delivered.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGSShareActivityProxy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceUsersMetricsTest {

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
    }

    @Test
    public void deviceInfoAndGeoIpCountry() throws Exception {
        MRGSDevice device = MRGSDevice.getInstance();
        // These come from Robolectric's default en-US locale.
        assertEquals("en", device.getLanguage());
        assertEquals("US", device.getCountry());
        assertEquals("", device.getAdvertisingId());
        assertTrue(device.getReachability() >= 0);

        // No country has been set for the loopback address yet, so the lookup fails and gives "";
        // after setCountry it gives DE.
        assertEquals("", geoIpCountry());
        SdkRun.server.setCountry("127.0.0.1", "DE");
        assertEquals("DE", geoIpCountry());
    }

    /** As MRGServiceCpp.getCountryByGeoIp: the country, or "" when the lookup failed. */
    private static String geoIpCountry() throws InterruptedException {
        List<String> countries = new ArrayList<>();
        // A failed lookup has null info and is turned into "", so every call adds exactly one
        // entry.
        MRGSDevice.getInstance().getGeoIpInfo((info, error) -> countries.add(info != null ? info.getCountry() : ""));
        SdkRun.await(() -> !countries.isEmpty());
        return countries.get(0);
    }

    @Test
    public void userIdIsKeptUntilLogoutAndIntegrationIsChecked() throws Exception {
        MRGSUsers.getInstance().setUserId("player-42");
        assertEquals("player-42", MRGSUsers.getInstance().getCurrentUserId());
        assertEquals("player-42", MRGSUsers.getInstance().getCurrentUserIdOptional().get());

        List<MRGSIntegrationCheckResult.Status> results = new ArrayList<>();
        // One checkIntegration call must give a SUCCESS status and exactly one checkIntegration
        // action on the server.
        MRGService.getInstance().checkIntegration(result -> results.add(result.getStatus()));
        SdkRun.await(() -> !results.isEmpty());
        assertEquals(MRGSIntegrationCheckResult.Status.SUCCESS, results.get(0));
        assertEquals(1, SdkRun.server.actions("checkIntegration").size());

        // Logout clears the user id in both getters: the plain one turns null and the Optional
        // turns empty.
        MRGSUsers.getInstance().logoutCurrentUser();
        assertNull(MRGSUsers.getInstance().getCurrentUserId());
        assertFalse(MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent());
    }

    @Test
    public void metricsAreSentFirstAtOnceThenInBatchesOfFive() throws Exception {
        // The first metric goes out alone at once, and its second argument, 10, arrives as
        // "value".
        MRGSMetrics.addMetric(1, 10, 3, 7);
        JSONArray first = awaitMetrics(1).get(0);
        assertEquals(1, first.length());
        assertEquals(10, first.getJSONObject(0).getInt("value"));

        // Four custom Firebase events are logged with empty parameters and also queue as metrics;
        // the next batch starts with tutorial_step_0.
        for (int i = 0; i < 4; i++) {
            MRGServiceCpp.trackCustomFirebaseEvent("tutorial_step_" + i);
        }
        assertEquals(List.of("tutorial_step_0 {}", "tutorial_step_1 {}", "tutorial_step_2 {}", "tutorial_step_3 {}"),
                FirebaseAnalytics.getInstance(MRGService.getAppContext()).getLoggedEvents());
        // After 300 ms there is still only the first request: four queued entries don't trigger a
        // send.
        Thread.sleep(300);
        assertEquals(1, metricsRequests().size());
        // The fifth queued entry (4 events + this metric) completes a batch, so a second request
        // goes out with 5 items.
        MRGSMetrics.addMetric(2, 20, 4, 8);

        JSONArray batch = awaitMetrics(2).get(1);
        assertEquals(5, batch.length());
        assertEquals("tutorial_step_0", batch.getJSONObject(0).getString("name"));
    }

    private static List<JSONArray> awaitMetrics(int count) throws Exception {
        // Waits for at least count metric requests, then returns each request's metrics array in
        // the order received.
        SdkRun.await(() -> metricsRequests().size() >= count);
        List<JSONArray> sent = new ArrayList<>();
        for (StandInServer.Request request : metricsRequests()) {
            sent.add(request.json().getJSONArray("metrics"));
        }
        return sent;
    }

    private static List<StandInServer.Request> metricsRequests() {
        List<StandInServer.Request> found = new ArrayList<>();
        // Locks the list while iterating, because the server thread appends to it.
        synchronized (SdkRun.server.requests) {
            for (StandInServer.Request request : SdkRun.server.requests) {
                if (request.path.equals("/api/" + SdkRun.APP_ID + "/event/metrics/add/")) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    @Test
    public void handledExceptionsAndCheaterMarksReachTheServer() throws Exception {
        // The one-argument form sends no Description key, and the two-argument form adds it.
        MRGSCrashReports.sendHandleException("LevelLoader");
        MRGSCrashReports.sendHandleException("Shop", "NullPointerException at buy");
        MRGSUsers.getInstance().setUserId("cheater-1");
        // The user id set just before is sent as userId; this form sends checks 5 and passed 2
        // with no reason, while the next call adds a reason.
        MRGSUsers.getInstance().markUserAsCheater(5, 2);
        MRGSUsers.getInstance().markUserAsCheater(5, 1, "speed hack");

        // Waits for two HandleException actions, taken in the order the calls were made.
        List<StandInServer.Request> reports = SdkRun.awaitActions("HandleException", 2);
        assertEquals("LevelLoader", reports.get(0).json().getString("Reason"));
        assertFalse(reports.get(0).json().has("Description"));
        assertEquals("NullPointerException at buy", reports.get(1).json().getString("Description"));

        List<StandInServer.Request> marks = SdkRun.awaitActions("MarkUserAsCheater", 2);
        JSONObject plain = marks.get(0).json();
        assertEquals("cheater-1", plain.getString("userId"));
        assertEquals(5, plain.getInt("checks"));
        assertEquals(2, plain.getInt("passed"));
        assertFalse(plain.has("reason"));
        assertEquals("speed hack", marks.get(1).json().getString("reason"));
    }

    @Test
    public void shareDeliversResultForTextAndFileAndErrorForNothing() throws Exception {
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();

        // Options with nothing to share give NOT_SHARED with error code -2, delivered once the
        // looper runs.
        application.share(game, new MRGSShareOptions(), (result, error) ->
                results.add(result.getStatus() + " " + error.getErrorCode()));
        SdkRun.idle();
        assertEquals(List.of("NOT_SHARED -2"), results);

        File file = new File(game.getCacheDir(), "screenshot.png");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Here the error itself is printed, because success is expected with a null error.
        application.share(game, new MRGSShareOptions().setText("my castle").addFile(file), (result, error) ->
                results.add(result.getStatus() + " " + error));
        // share starts MRGSShareActivityProxy; building it from that intent does what Android
        // would, and the proxy then starts the chooser for a result.
        Intent proxyIntent = shadowOf(game).getNextStartedActivity();
        Activity proxy = Robolectric.buildActivity(MRGSShareActivityProxy.class, proxyIntent).setup().get();
        Intent chooser = shadowOf(proxy).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Bundle extras = send.getExtras();
        assertEquals("my castle", extras.getString(Intent.EXTRA_TEXT));
        // The file is shared as a content URI rather than a file path.
        assertEquals("content", ((Uri) extras.getParcelable(Intent.EXTRA_STREAM)).getScheme());

        // RESULT_OK returned to the proxy gives SHARED with a null error, and the proxy finishes
        // itself.
        shadowOf(proxy).receiveResult(chooser, Activity.RESULT_OK, null);
        SdkRun.idle();
        assertEquals("SHARED null", results.get(1));
        assertTrue(proxy.isFinishing());
    }
}
