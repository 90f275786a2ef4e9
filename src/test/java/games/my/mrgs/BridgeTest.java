/*
 * Calls the engine bridge MRGServiceCpp as the engine would and reads its native callbacks back
 * from NativeCalls. The server, Play store and Firebase messaging are all simulated. One
 * StandInServer and one activity are static and set up only on the first setUp, so every test
 * shares the SDK state that the single init produced. Each test makes a bridge call and then waits
 * through awaitNative for the named native call to be recorded.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Pair;

import com.android.billingclient.api.PlayStoreStandIn;
import com.google.firebase.messaging.RemoteMessage;

import engine.NativeCalls;

import games.my.mrgs.notifications.internal.MRGSGNotificationClickHandlerActivity;
import games.my.mrgs.notifications.internal.google.MRGSFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/** The engine bridge MRGServiceCpp as the engine calls it; its natives are recorded in engine.NativeCalls. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Static so that it survives across test instances, since JUnit builds a new instance for each
     * test; this lets init run once.
     */
    private static StandInServer server;
    private static ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        // Later tests return here and reuse the running server, activity and initialised SDK.
        if (server != null) {
            return;
        }
        server = new StandInServer().start();
        // The host must be set before init so that the SDK sends its requests to this server.
        System.setProperty("mrgs.host", server.host());
        // Config, server data and promo banners are set before init because init loads them; the
        // first test expects them to reach the engine unchanged.
        server.setConfig(SdkRun.APP_ID, "{\"testProject\":true}");
        server.setServerData(SdkRun.APP_ID, "{\"event\":\"x2\"}");
        server.setPromoBanners(SdkRun.APP_ID, "{\"banners\":[]}");
        controller = Robolectric.buildActivity(Activity.class).setup();
        MRGServiceCpp.init(controller.get(), SdkRun.APP_ID, SdkRun.SECRET);
        SdkRun.idle();
    }

    @Test
    public void initHandsServerDataAndPromoBannersToTheEngine() throws Exception {
        assertEquals("[onLoadServerDataDidFinished[{\"event\":\"x2\"}]]",
                String.valueOf(awaitNative("onLoadServerDataDidFinished")));
        assertEquals("[onLoadPromoBannersDidFinished[{\"banners\":[]}]]",
                String.valueOf(awaitNative("onLoadPromoBannersDidFinished")));
        // The supplier yields null until the first applicationRun action arrives, so await keeps
        // polling; its appId must be the one passed to init.
        assertEquals(SdkRun.APP_ID, SdkRun.await(() -> server.actions("applicationRun").isEmpty()
                ? null : server.actions("applicationRun").get(0)).params.get("appId"));
    }

    @Test
    public void productsReachTheEngineAndUnpaidPurchaseFails() throws Exception {
        MRGSUsers.getInstance().setUserId("player-1");
        // Play prices are given in micros: 990_000 / 1_000_000 = 0.99, which shows up as
        // priceValue=0.99. The lowercase "usd" still comes out as currencyCode=USD.
        PlayStoreStandIn.registerProduct("gold", "inapp", "$0.99", 990_000, "usd", "Gold", "A pile of gold");
        PlayStoreStandIn.registerProduct("vip", "subs", "$4.99", 4_990_000, "USD", "VIP", "Monthly VIP");
        server.addProduct(SdkRun.APP_ID, "gold", "cons", 0.99, "USD", "Gold", "A pile of gold");
        server.addProduct(SdkRun.APP_ID, "vip", "subs", 4.99, "USD", "VIP", "Monthly VIP");
        ArrayList<Pair<String, String>> items = new ArrayList<>();
        items.add(new Pair<>("gold", "cons"));
        items.add(new Pair<>("vip", "subs"));
        // "nothing" is registered nowhere and has a null type, so it must not appear in what the
        // engine receives.
        items.add(new Pair<>("nothing", null));

        MRGServiceCpp.getProductsInfo(items);

        String products = awaitNative("onLoadProductsDidFinished").get(0);
        assertTrue(products, products.contains("sku=gold, price=$0.99, title=Gold, type=cons, description=A pile of gold, priceValue=0.99, currencyCode=USD"));
        assertTrue(products, products.contains("sku=vip, price=$4.99, title=VIP, type=subs"));
        assertFalse(products, products.contains("nothing"));

        MRGServiceCpp.buyItem("gold", "chest-1");
        // gold was never marked paid, so the engine gets onPurchaseFail with the SKU as its first
        // argument and never onPurchaseComplete.
        String fail = awaitNative("onPurchaseFail").get(0);
        assertTrue(fail, fail.startsWith("onPurchaseFail[gold, "));
        assertTrue(NativeCalls.named("onPurchaseComplete").isEmpty());
    }

    @Test
    public void tappedPushTypeMapsToGameIdAndOnlyLocalReceiptReachesTheEngine() throws Exception {
        // Notifications can be posted only with POST_NOTIFICATIONS granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MRGServiceCpp.initPush();
        MRGSFirebaseMessagingService fcm = Robolectric.buildService(MRGSFirebaseMessagingService.class).create().get();
        // The taps happen while the game is in the background; finally resumes the shared activity
        // so that later tests find it running.
        controller.pause().stop(); // the player left the game
        try {
            tapPush(fcm, 301, "chatMessage");
            tapPush(fcm, 302, "other");
        } finally {
            controller.restart().resume();
        }
        // The type chatMessage maps to game id 14, while an unmapped type keeps the push ref (302)
        // as id; the title is "T" plus the ref and the message is "M".
        assertEquals(List.of(
                "onClickOnNotification[14, T301, M, false, {\"type\":\"chatMessage\"}]",
                "onClickOnNotification[302, T302, M, false, {\"type\":\"other\"}]"), NativeCalls.named("onClickOnNotification"));

        MRGServiceCpp.PushDelegate push = MRGServiceCpp.PushDelegate.instance();
        // Of two received notifications only the local one (last flag true) is passed to the
        // engine.
        push.receivedNotification(7, "Local", "L", new MRGSMap(), true);
        push.receivedNotification(8, "Server", "S", new MRGSMap(), false);
        assertEquals(List.of("onReceivedNotification[7, Local, L, true]"), NativeCalls.named("onReceivedNotification"));
    }

    /** A push of the type delivered as Firebase would, and its notification tapped. */
    private static void tapPush(MRGSFirebaseMessagingService fcm, int ref, String type) {
        // The ref is both the push id and the notification id used for lookup below; aps holds the
        // title and alert, and params holds the type as JSON.
        fcm.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(Map.of(
                "ref", String.valueOf(ref),
                "aps", "{\"title\":\"T" + ref + "\",\"alert\":\"M\"}",
                "params", "{\"type\":\"" + type + "\"}")).build());
        // Lets the service finish posting the notification before the lookup below.
        SdkRun.idle();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The saved intent of the notification's PendingIntent; starting the click handler with it
        // is what a tap would do.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(ref).contentIntent).getSavedIntent();
        Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, tap).setup();
    }

    @Test
    public void countryByGeoIpReachesTheEngine() throws Exception {
        // Requests come from the loopback address, so the server answers FR for them.
        server.setCountry("127.0.0.1", "FR");
        MRGServiceCpp.getCountryByGeoIp();
        assertEquals(List.of("onCountryByGeoIpReceived[FR]"), awaitNative("onCountryByGeoIpReceived"));
    }

    private static List<String> awaitNative(String name) throws InterruptedException {
        // Returns null while no such call is recorded so that await keeps polling; if it stays
        // empty, the assertion message dumps every recorded call.
        List<String> calls = SdkRun.await(() -> NativeCalls.named(name).isEmpty() ? null : NativeCalls.named(name));
        assertNotNull("no " + name + " in " + NativeCalls.calls, calls);
        return calls;
    }
}
