/*
 * Runs the game's launcher activity under Robolectric against a local server object and takes it
 * through one session: setup, the server-data handshake, consent, the expansion-file download and
 * exit. The settings the game reads as Java system properties are set first, because onCreate
 * reads them. Each later phase polls either the server's recorded actions or the recorded native
 * calls while idling the main looper. The run ends by printing both records.
 */
package com.my.juggernautwars;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import engine.NativeCalls;
import io.didomi.sdk.DidomiStandIn;
import server.StandInServer;

/**
 * Not a test: starts the game under Robolectric with the stand-ins and prints what it did (its
 * log, the requests the server stand-in answered, the native calls the engine stand-in got).
 * Its name matches none of surefire's default includes; run it with `mvn -q test -Dtest=LaunchGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {

    @Test
    public void launch() throws Exception {
        // Sends android.util.Log output to the console, so the game's own log shows up in the
        // run's output.
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer().start();
        try {
            server.addFile("main.10002911.com.my.juggernautwars.obb", new byte[4096]);
            System.setProperty("obb.url", server.url() + "files/");
            System.setProperty("mrgs.host", server.host());
            System.setProperty("mrgs.appId", "1234");
            System.setProperty("mrgs.secret", "launch-secret");
            // Config and server data are keyed by the same app id that mrgs.appId carries, so the
            // SDK's requests for that app find them.
            server.setConfig("1234", "{\"testProject\":true}");
            server.setServerData("1234", "{\"motd\":\"hello\"}");

            // Has to come after the properties above, because onCreate reads them while setup()
            // drives the activity.
            ActivityController<JuggernautWars> controller = Robolectric.buildActivity(JuggernautWars.class).setup();
            JuggernautWars game = controller.get();
            System.out.println("LAUNCHED " + game.getClass().getName() + ", root layout " + game.getRootLayout());
            waitFor(server, "applicationRun");
            // This loop polls like waitFor, but on the native calls: at most 500 rounds of 20 ms,
            // about ten seconds. The run carries on even if the call never arrives.
            for (int i = 0; i < 500 && NativeCalls.named("onLoadServerDataDidFinished").isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            // The consent notice is up once the consent SDK is ready; the player agrees to all.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("consent notice shown: " + DidomiStandIn.isNoticeShown());
            if (DidomiStandIn.isNoticeShown()) {
                DidomiStandIn.agreeToAll();
                shadowOf(Looper.getMainLooper()).idle();
            }

            // Robolectric records started services; run the OBB download the game asked for.
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (download != null) {
                // The intent is handled directly on this thread, so the download has finished
                // before the next step runs.
                Robolectric.buildService(LocalOBBDownloaderService.class, download).create().get().onHandleIntent(download);
            }

            // The player leaves the game: the SDK ends its session.
            controller.pause().stop();
            waitFor(server, "applicationExit");

            System.out.println("server stand-in answered: " + server.requests);
            System.out.println("engine stand-in received: " + NativeCalls.calls);
        } finally {
            // Stops the server even when a step above throws.
            server.stop();
        }
    }

    /**
     * Idles the main looper and sleeps 20 ms per round until the server has recorded at least one
     * request with this action. It gives up silently after 500 rounds, about ten seconds.
     */
    private static void waitFor(StandInServer server, String action) throws InterruptedException {
        for (int i = 0; i < 500 && server.actions(action).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
