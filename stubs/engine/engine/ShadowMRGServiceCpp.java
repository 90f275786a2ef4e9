package engine;

import games.my.mrgs.MRGServiceCpp.MRGSPurchaseItemCpp;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: receives the SDK bridge's results (products, purchases, server data, promo
 * banners, geo-ip country, ads, showcase, support, notifications).
 */
@Implements(className = "games.my.mrgs.MRGServiceCpp")
public class ShadowMRGServiceCpp {

    @Implementation
    protected static void onLoadProductsDidFinished(List<MRGSPurchaseItemCpp> products) {
        NativeArgs.record("onLoadProductsDidFinished", products);
    }

    @Implementation
    protected static void onPurchaseComplete(String sku, String transactionIdentifier, String rawResponse) {
        NativeArgs.record("onPurchaseComplete", sku, transactionIdentifier, rawResponse);
    }

    @Implementation
    protected static void onPurchaseFail(String sku, String rawResponse) {
        NativeArgs.record("onPurchaseFail", sku, rawResponse);
    }

    @Implementation
    protected static void onLoadServerDataDidFinished(String serverDataJson) {
        NativeArgs.record("onLoadServerDataDidFinished", serverDataJson);
    }

    @Implementation
    protected static void onLoadPromoBannersDidFinished(String promoBannersJson) {
        NativeArgs.record("onLoadPromoBannersDidFinished", promoBannersJson);
    }

    @Implementation
    protected static void onCountryByGeoIpReceived(String country) {
        NativeArgs.record("onCountryByGeoIpReceived", country);
    }

    @Implementation
    protected static void onMrgsAdvertisingFinished(boolean vide) {
        NativeArgs.record("onMrgsAdvertisingFinished", vide);
    }

    @Implementation
    protected static void onMrgsAdvertisingLoaded() {
        NativeArgs.record("onMrgsAdvertisingLoaded");
    }

    @Implementation
    protected static void onMrgsCloseShowcase() {
        NativeArgs.record("onMrgsCloseShowcase");
    }

    @Implementation
    protected static void onMrgsNewGCContent() {
        NativeArgs.record("onMrgsNewGCContent");
    }

    @Implementation
    protected static void initMrgsGameCentre() {
        NativeArgs.record("initMrgsGameCentre");
    }

    @Implementation
    protected static void onMyComSupportError(String error) {
        NativeArgs.record("onMyComSupportError", error);
    }

    @Implementation
    protected static void onMyComSupportClose() {
        NativeArgs.record("onMyComSupportClose");
    }

    @Implementation
    protected static void onMyComSupportTicketResponse(boolean hasNotifications) {
        NativeArgs.record("onMyComSupportTicketResponse", hasNotifications);
    }

    @Implementation
    protected static void onClickOnNotification(int notificationId, String title, String msg, boolean isLocal, String params) {
        NativeArgs.record("onClickOnNotification", notificationId, title, msg, isLocal, params);
    }

    @Implementation
    protected static void onReceivedNotification(int idNotify, String title, String msg, boolean isLocal) {
        NativeArgs.record("onReceivedNotification", idNotify, title, msg, isLocal);
    }
}
