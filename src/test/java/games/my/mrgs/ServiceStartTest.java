/*
 * Checks SDK start-up and its transfer layer against StandInServer. It covers the applicationRun
 * request, server data and remote config, the session end on stop, the log file upload, and the
 * routing of transfer replies to per-action delegates. All tests share the one SDK started by
 * SdkRun.start, so they use the activity controller's pause/stop and restart/resume to cause an
 * app stop and start. To force a failed request they point the host at an address where nothing
 * listens, always restoring it in finally.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.gc.MRGSGameCenterModule;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @Before
    public void setUp() throws Exception {
        SdkRun.start();
    }

    @Test
    public void startSendsSessionLoadsDataAndConfigAndEndsSession() throws Exception {
        assertTrue(MRGService.getInstance().isInitialized());
        // Init reaches the game centre module first with the app id and then onAppStart.
        assertEquals(List.of("init " + SdkRun.APP_ID, "onAppStart"), MRGSGameCenterModule.calls.subList(0, 2));

        StandInServer.Request run = SdkRun.awaitActions("applicationRun", 1).get(0);
        assertEquals(SdkRun.APP_ID, run.params.get("appId"));
        JSONObject post = run.json();
        assertEquals("com.my.juggernautwars", post.getJSONObject("application").getString("applicationBundleIdentifier"));
        assertEquals(1, post.getJSONObject("application").getInt("isFirstLaunch"));
        assertNotNull(post.getJSONObject("device").getString("deviceId"));

        // Two calls are expected, one for server data and one for promo banners; only the server
        // data line is checked in full.
        SdkRun.await(() -> SdkRun.delegateCalls.size() == 2);
        assertTrue(SdkRun.delegateCalls.contains("serverData {\"event\":\"x2\"}"));
        // Returns once a remote config is held; the seeded {"testProject":true} is what makes
        // isTestDevice true.
        SdkRun.await(() -> MRGSRemoteConfig.getInstance().getLatestConfig());
        assertTrue(MRGService.getInstance().isTestDevice());

        SdkRun.controller.pause().stop();
        // Stopping the only activity sends applicationExit with the current, total and today's
        // session counters.
        JSONObject exit = SdkRun.awaitActions("applicationExit", 1).get(0).json();
        assertTrue(exit.has("session") && exit.has("allSession") && exit.has("todaySession"));
        assertFalse(MRGService.getInstance().isAppActive());
        assertTrue(MRGSGameCenterModule.calls.contains("onAppStop"));
    }

    @Test
    public void logFileIsSentAndRemovedOnceAcknowledged() throws Exception {
        File logs = new File(MRGService.getAppContext().getFilesDir(), "mrgs_logs");
        logs.mkdirs();
        File log = new File(logs, "session.log");
        Files.writeString(log.toPath(), "crash at level 3");

        // The first upload fails (no server): the log stays and the sender is free again.
        List<String> seen = new ArrayList<>();
        MRGSTransferManager.registerDelegate("LogToServer", recorder("log", seen));
        // The host is reached through the implementation class, as MRGService itself does not
        // expose it.
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        // Port 1 on localhost has nothing listening, so the upload fails at once.
        host.setHost("http://localhost:1/");
        try {
            SdkRun.controller.pause().stop();
            // A stop followed by a start is what makes the SDK try to send the log here.
            SdkRun.controller.restart().resume();
            SdkRun.await(() -> seen.size() == 1);
        } finally {
            // Restored in finally so later steps and tests reach the server even if the wait or an
            // assertion throws.
            host.setHost(SdkRun.server.host());
        }
        assertTrue(seen.get(0), seen.get(0).startsWith("log failed LogToServer"));
        assertTrue(log.exists());

        // Back and forth twice before the server answers: the log is handed on once.
        SdkRun.controller.pause().stop();
        SdkRun.controller.restart().resume();
        SdkRun.controller.pause().stop();
        SdkRun.controller.restart().resume();

        StandInServer.Request sent = SdkRun.awaitActions("LogToServer", 1).get(0);
        assertEquals("crash at level 3", sent.json().getString("log"));
        // Only the log text is sent, not the file's name.
        assertFalse(sent.text().contains("session.log"));
        assertTrue(SdkRun.await(() -> !log.exists()));
        // Gives a late duplicate time to arrive before the request count is checked.
        Thread.sleep(500);
        assertEquals(1, SdkRun.server.actions("LogToServer").size());
    }

    @Test
    public void repliesGoToTheDelegateOfTheirActionAndFailuresToUploadFailed() throws Exception {
        List<String> seen = new ArrayList<>();
        MRGSTransferManager.registerDelegate("firstAction", recorder("first", seen));
        MRGSTransferManager.registerDelegate("secondAction", recorder("second", seen));

        // GET holds the query, whose action picks the delegate, POST becomes the JSON body, and
        // SENDING_PARAMS stays on the device and is handed back to the delegate.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "firstAction"))
                .addObject("POST", new MRGSMap("value", 7))
                .addObject("SENDING_PARAMS", new MRGSMap("localOnly", "kept"));
        MRGSTransferManager.addToSendingBuffer(request);
        SdkRun.await(() -> seen.size() == 1);

        // "kept" shows that SENDING_PARAMS reached uploadFinished with the request.
        assertEquals("first finished firstAction kept", seen.get(0));
        StandInServer.Request received = SdkRun.awaitActions("firstAction", 1).get(0);
        assertEquals(7, received.json().getInt("value"));
        // The local-only value must appear neither in the body nor in the query.
        assertFalse(received.text().contains("localOnly") || received.query.contains("localOnly"));

        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        host.setHost("http://localhost:1/");
        try {
            // Sent while the host is unreachable, so this request goes to uploadFailed of its own
            // action's delegate.
            MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "secondAction")));
            SdkRun.await(() -> seen.size() == 2);
        } finally {
            host.setHost(SdkRun.server.host());
        }
        assertTrue(seen.get(1), seen.get(1).startsWith("second failed secondAction"));
    }

    private static MRGSTransferManager.MRGSTransferManagerDelegate recorder(String name, List<String> seen) {
        // Finished lines take the action from the server's JSON reply and the local value from the
        // request; failed lines have no reply, so they take the action from the request's GET and
        // append the error text.
        return new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap request) {
                seen.add(name + " finished " + MRGSJson.mapWithString(response).get("action")
                        + " " + request.getFromPath("SENDING_PARAMS", "localOnly"));
            }

            @Override
            public void uploadFailed(MRGSMap transaction, String error, MRGSMap request) {
                seen.add(name + " failed " + request.getFromPath("GET", "action") + " " + error);
            }
        };
    }
}
