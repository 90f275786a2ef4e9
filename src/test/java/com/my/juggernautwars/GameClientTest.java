package com.my.juggernautwars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import engine.NativeCalls;
import engine.ShadowJuggernautWars;
import ru.pelraro.games.mobile.MR;
import ru.pelraro.games.mobile.unique.Unique;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GameClientTest {

    /**
     * The game's OBB file name; the service fetches it from the server's files/ path and writes it
     * under the external obb directory checked below.
     */
    private static final String OBB = "main.10002911.com.my.juggernautwars.obb";
    private final Application app = RuntimeEnvironment.getApplication();
    /** One server stand-in for the class's JVM: the SDK the game starts keeps its host. */
    private static StandInServer server;

    @Before
    public void setUp() throws Exception {
        NativeCalls.calls.clear();
        ShadowJuggernautWars.libraryLoaded = true;
        // The server and the mrgs.host property are set up only once, because the SDK the game
        // starts keeps the host it first saw.
        if (server == null) {
            server = new StandInServer().start();
            System.setProperty("mrgs.host", server.host());
        }
        System.setProperty("obb.url", server.url() + "files/");
    }

    @Test
    public void startSetsContextAndAsksForTheMissingObb() {
        JuggernautWars game = Robolectric.buildActivity(JuggernautWars.class).setup().get();

        assertSame(game, MR.getActivity());
        assertNotNull(game.getRootLayout());
        // With no OBB file present, starting the game must start the downloader service and hand
        // it a receiver to report through.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(LocalOBBDownloaderService.class.getName(), download.getComponent().getClassName());
        assertNotNull(download.getParcelableExtra("receiver"));
    }

    @Test
    public void startConsumesTheNotificationId() {
        Intent intent = new Intent(app, JuggernautWars.class).putExtra("MRGSNotificationId", 14);
        // 14 is the notification id these tests use throughout; setup() drives the activity
        // through create, start and resume.
        JuggernautWars game = Robolectric.buildActivity(JuggernautWars.class, intent).setup().get();

        // The extra is removed during start, so a later read of the same intent does not handle
        // the notification again.
        assertFalse(game.getIntent().hasExtra("MRGSNotificationId"));
    }

    @Test
    public void quickReplyReachesNativeAndCancelsNotification14() {
        Bundle data = new Bundle();
        data.putString("params", "{\"chat\":7}");
        // setData is static and must be called before the popup is built, because the popup reads
        // it while being created.
        PopupNotificationActivity.setData(data);
        PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ((EditText) popup.findViewById(R.id.reply_input)).setText("on my way");
        popup.findViewById(R.id.reply_send).performClick();

        // The library check comes first, then onQuickReply with the typed text and the params
        // string passed through unchanged.
        assertEquals(List.of("nativeCheckLibrary[]", "onQuickReply[on my way, {\"chat\":7}]"), NativeCalls.calls);
        assertTrue(popup.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // No notifications remain afterwards, and no activity was started because the reply went
        // straight to native code.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void quickReplyWithoutLibraryStartsTheGameWithId14() {
        // With the library reported as not loaded, the popup cannot reply through native code and
        // opens the game instead.
        ShadowJuggernautWars.libraryLoaded = false;
        PopupNotificationActivity popup = Robolectric.buildActivity(PopupNotificationActivity.class).setup().get();

        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(JuggernautWars.class.getName(), started.getComponent().getClassName());
        assertEquals(14, started.getIntExtra("MRGSNotificationId", 0));
    }

    @Test
    public void obbDownloadReportsProgressAndWritesTheFile() throws Exception {
        byte[] content = new byte[2500];
        for (int i = 0; i < content.length; i++) {
            // The byte pattern wraps every 256 bytes, so shifted or reordered chunks would fail
            // the byte-for-byte comparison below.
            content[i] = (byte) i;
        }
        server.addFile(OBB, content);
        List<String> results = download();

        // Codes 1 and 2 bracket the run, and the last update, code 0 as formatted here, shows 2500
        // of 2500. The number of updates in between is not pinned.
        assertEquals("1", results.get(0));
        assertEquals("0:2500/2500", results.get(results.size() - 2));
        assertEquals("2", results.get(results.size() - 1));
        File written = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.my.juggernautwars/" + OBB);
        assertArrayEquals(content, Files.readAllBytes(written.toPath()));
    }

    @Test
    public void obbDownloadFailsWithMessageWhenServerIsDown() {
        // The test expects the connection to fail at this address, so the service reports a
        // failure instead of progress.
        System.setProperty("obb.url", "http://127.0.0.1:1/files/");
        List<String> results = download();

        assertEquals("1", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("3:LocalOBBDownloaderService error, failed to load obb"));
        // Exactly two results: code 1 and then the failure, with no progress update and no code 2.
        assertEquals(2, results.size());
    }

    private List<String> download() {
        List<String> results = new ArrayList<>();
        Intent intent = new Intent(app, LocalOBBDownloaderService.class);
        // A ResultReceiver built with a null handler calls onReceiveResult on the sending thread,
        // so results is complete when onHandleIntent returns.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (code == LocalOBBDownloaderService.UPDATE) {
                    results.add(code + ":" + data.getInt("progress") + "/" + data.getInt("total"));
                } else if (code == LocalOBBDownloaderService.DOWNLOADING_FAILED) {
                    results.add(code + ":" + data.getString("message"));
                } else {
                    results.add(String.valueOf(code));
                }
            }
        });
        // onHandleIntent is called directly, so the download runs on the test thread instead of a
        // service worker thread.
        Robolectric.buildService(LocalOBBDownloaderService.class, intent).create().get().onHandleIntent(intent);
        return results;
    }

    @Test
    public void deviceIdentityAfterSetContext() {
        JuggernautWars game = Robolectric.buildActivity(JuggernautWars.class).setup().get();
        MR.setContext(game);

        // The offset is converted from milliseconds to hours as a float; for example, 19800000 ms
        // / 3600000 = 5.5. The tolerance absorbs float rounding.
        assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f, MR.getLocalTimeZone(), 0.001f);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Unique.toMD5("abc"));
        // Both helpers hash the same input, and the expected strings differ only in their first
        // character, so the two formats are pinned separately.
        assertEquals("90150983cd24fb0d6963f7d28e17f72", Unique.md5("abc"));
        String id = Unique.getUniqueIdWithoutSimId();
        // A second call must return the same id, so it cannot be regenerated or randomised per
        // call.
        assertEquals(id, Unique.getUniqueIdWithoutSimId());
        assertEquals("com.my.juggernautwars", Unique.getClasspath());
    }
}
