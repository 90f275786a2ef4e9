/*
 * Concrete BillingService that splits its work between two helpers. Product lookups go to a
 * ProductsFetcher built from the REST client and host. Purchase outcomes arrive through a
 * PurchaseUpdates broadcast receiver bound to the context and listener. A purchase starts when
 * request fields are packed into a Bundle and MyGamesBillingActivity is opened; that activity
 * later broadcasts the result, which PurchaseUpdates forwards.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.billing.internal.SkuRequest;
import games.my.mrgs.billing.internal.ProductsResponseListener;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesResponseListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

final class BillingServiceImpl extends BillingService {
    private final ProductsFetcher productsFetcher;
    private final PurchaseUpdates receiver;

    BillingServiceImpl(
        Context context,
        RestClient restClient,
        MRGSHost host,
        PurchasesResponseListener listener
    ) {
        this.productsFetcher = new ProductsFetcher(restClient, host);
        this.receiver = new PurchaseUpdates(context, listener);
    }

    @Override
    public final void startListening() {
        receiver.register();
    }

    @Override
    public final void launchPurchase(Activity activity, PurchaseRequest request) {
        // The capacity of 12 is only a sizing hint; thirteen keys are stored and the Bundle grows
        // as needed. These key names must match the ones MyGamesBillingActivity and
        // PurchaseResultParser read back.
        final Bundle data = new Bundle(12);
        data.putString("product_id", request.getProduct().getProductId());
        data.putString("market_url", request.getProduct().getLinkToMarket());
        data.putString("app_id", request.getApplicationId());
        data.putString("user_id", request.getUserId());
        data.putString("developer_payload", request.getDeveloperPayload());
        data.putString("mygames_auth_token", request.getMyGamesAuthToken());
        data.putString("device_id", request.getDeviceId());
        data.putString("country", request.getCountry());
        data.putString("language", request.getLanguage());
        data.putString("app_version_name", request.getAppVersionName());
        data.putString("app_version_code", request.getAppVersionCode());
        data.putString("app_store_title_key", request.getStoreTitle());
        data.putString("app_appsflyer_id", request.getAppsflyerId());

        Intent intent = new Intent(activity, MyGamesBillingActivity.class);
        // The activity reads this extra under the same "product.data" key and finishes at once if
        // it is missing or empty.
        intent.putExtra("product.data", data);
        activity.startActivity(intent);
    }

    @Override
    public final void queryProducts(SkuRequest request, ProductsResponseListener listener) {
        productsFetcher.fetchProducts(request, listener);
    }
}
