package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.android.billingclient.api.PlayStoreStandIn;

import engine.NativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The engine bridge MRGServiceCpp as the engine calls it; its natives are recorded in engine.NativeCalls. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static StandInServer server;

    @Before
    public void setUp() throws Exception {
        if (server != null) {
            return;
        }
        server = new StandInServer().start();
        System.setProperty("mrgs.host", server.host());
        server.setConfig(SdkRun.APP_ID, "{\"testProject\":true}");
        server.setServerData(SdkRun.APP_ID, "{\"event\":\"x2\"}");
        server.setPromoBanners(SdkRun.APP_ID, "{\"banners\":[]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGServiceCpp.init(activity, SdkRun.APP_ID, SdkRun.SECRET);
        SdkRun.idle();
    }

    @Test
    public void initHandsServerDataAndPromoBannersToTheEngine() throws Exception {
        assertEquals("[onLoadServerDataDidFinished[{\"event\":\"x2\"}]]",
                String.valueOf(awaitNative("onLoadServerDataDidFinished")));
        assertEquals("[onLoadPromoBannersDidFinished[{\"banners\":[]}]]",
                String.valueOf(awaitNative("onLoadPromoBannersDidFinished")));
        assertEquals(SdkRun.APP_ID, SdkRun.await(() -> server.actions("applicationRun").isEmpty()
                ? null : server.actions("applicationRun").get(0)).params.get("appId"));
    }

    @Test
    public void productsReachTheEngineAndUnpaidPurchaseFails() throws Exception {
        MRGSUsers.getInstance().setUserId("player-1");
        PlayStoreStandIn.registerProduct("gold", "inapp", "$0.99", 990_000, "usd", "Gold", "A pile of gold");
        PlayStoreStandIn.registerProduct("vip", "subs", "$4.99", 4_990_000, "USD", "VIP", "Monthly VIP");
        server.addProduct(SdkRun.APP_ID, "gold", "cons", 0.99, "USD", "Gold", "A pile of gold");
        server.addProduct(SdkRun.APP_ID, "vip", "subs", 4.99, "USD", "VIP", "Monthly VIP");
        ArrayList<Pair<String, String>> items = new ArrayList<>();
        items.add(new Pair<>("gold", "cons"));
        items.add(new Pair<>("vip", "subs"));
        items.add(new Pair<>("nothing", null));

        MRGServiceCpp.getProductsInfo(items);

        String products = awaitNative("onLoadProductsDidFinished").get(0);
        assertTrue(products, products.contains("sku=gold, price=$0.99, title=Gold, type=cons, description=A pile of gold, priceValue=0.99, currencyCode=USD"));
        assertTrue(products, products.contains("sku=vip, price=$4.99, title=VIP, type=subs"));
        assertFalse(products, products.contains("nothing"));

        MRGServiceCpp.buyItem("gold", "chest-1");
        String fail = awaitNative("onPurchaseFail").get(0);
        assertTrue(fail, fail.startsWith("onPurchaseFail[gold, "));
        assertTrue(NativeCalls.named("onPurchaseComplete").isEmpty());
    }

    @Test
    public void clickedNotificationTypeMapsToGameIdAndOnlyLocalReceiptReachesTheEngine() {
        MRGServiceCpp.PushDelegate push = MRGServiceCpp.PushDelegate.instance();
        String[] types = {"chatMessage", "contestCallMembers", "SocialGift", "other"};
        for (int i = 0; i < types.length; i++) {
            Bundle extras = new Bundle();
            extras.putString("params", "{\"type\":\"" + types[i] + "\",\"from\":\"p" + i + "\"}");
            MRGServiceCpp.PushDelegate.setData(100 + i, extras);
            push.clickOnNotification(100 + i, "T" + i, "M" + i, new MRGSMap(), i % 2 == 0);
        }
        push.clickOnNotification(200, "T", "M", new MRGSMap(), false);
        assertEquals(List.of(
                "onClickOnNotification[14, T0, M0, true, {\"type\":\"chatMessage\",\"from\":\"p0\"}]",
                "onClickOnNotification[13, T1, M1, false, {\"type\":\"contestCallMembers\",\"from\":\"p1\"}]",
                "onClickOnNotification[11, T2, M2, true, {\"type\":\"SocialGift\",\"from\":\"p2\"}]",
                "onClickOnNotification[103, T3, M3, false, {\"type\":\"other\",\"from\":\"p3\"}]",
                "onClickOnNotification[200, T, M, false, ]"), NativeCalls.named("onClickOnNotification"));

        push.receivedNotification(7, "Local", "L", new MRGSMap(), true);
        push.receivedNotification(8, "Server", "S", new MRGSMap(), false);
        assertEquals(List.of("onReceivedNotification[7, Local, L, true]"), NativeCalls.named("onReceivedNotification"));
    }

    @Test
    public void countryByGeoIpReachesTheEngine() throws Exception {
        server.setCountry("127.0.0.1", "FR");
        MRGServiceCpp.getCountryByGeoIp();
        assertEquals(List.of("onCountryByGeoIpReceived[FR]"), awaitNative("onCountryByGeoIpReceived"));
    }

    private static List<String> awaitNative(String name) throws InterruptedException {
        List<String> calls = SdkRun.await(() -> NativeCalls.named(name).isEmpty() ? null : NativeCalls.named(name));
        assertNotNull("no " + name + " in " + NativeCalls.calls, calls);
        return calls;
    }
}
