/*
 * Fetches product details from the backend away from the main thread and reports them on the main
 * thread. Each fetchProducts call queues one task, which posts a form-encoded request to the
 * host's products URL and parses the JSON reply into ProductInfo2 objects. The task then posts
 * exactly one callback through a main-looper Handler: either code 0 with the list and window
 * title, or code 6 with null values.
 */
package games.my.mrgs.billing.internal.mygames;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.billing.internal.SkuRequest;
import games.my.mrgs.billing.internal.ProductsResponseListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductsFetcher {
    private final MRGSHost host;
    private final RestClient restClient;

    /**
     * At most three fetches run at once; further calls wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Every listener callback goes through this handler, so it runs on the main thread whichever
     * pool thread did the work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    ProductsFetcher(RestClient restClient, MRGSHost host) {
        this.restClient = restClient;
        this.host = host;
    }

    final void fetchProducts(final SkuRequest request, final ProductsResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    final StringBuilder requestBody = new StringBuilder();
                    // One productIds[] entry per SKU, joined by '&', then the app version. For
                    // example, SKUs a and b with version 1.2 give
                    // "productIds[]=a&productIds[]=b&appVersion=1.2". With no SKUs the body starts
                    // with '&'.
                    for (final String productId : request.getSkus()) {
                        if (requestBody.length() != 0) {
                            requestBody.append("&");
                        }
                        requestBody.append("productIds").append("[]").append("=").append(productId);
                    }
                    final String appVersion = MRGSApplication.getInstance().getApplicationVersion();
                    requestBody.append("&").append("appVersion").append("=").append(appVersion);

                    final HttpRequest httpRequest = new HttpRequest.Builder()
                        .url(host.mygamesProducts(request.getAppId()))
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, requestBody.toString()))
                        .build();

                    // A blocking call, which is acceptable here because it runs on a pool thread.
                    // A non-success status becomes an exception carrying the code and message, so
                    // it follows the same error path as parse failures.
                    final HttpResponse response = restClient.newCall(httpRequest).execute();
                    if (!response.isSuccessful()) {
                        throw new IllegalArgumentException(
                            "Http request failed, code: " + response.code() + " message: " + response.message());
                    }

                    final String body = response.body();
                    if (MRGSStringUtils.isEmpty(body)) {
                        throw new IllegalArgumentException("Http body is empty");
                    }
                    // The expected shape is {"response":{"products":[...],"windowTitle":...}}. A
                    // missing response or products key throws, and its message becomes the
                    // callback message.
                    final JSONObject dataJson = new JSONObject(body);
                    if (!dataJson.has("response")) {
                        throw new IllegalArgumentException("Response is null");
                    }
                    final JSONObject responseJson = dataJson.getJSONObject("response");
                    if (!responseJson.has("products")) {
                        throw new IllegalArgumentException("Products is null");
                    }
                    final JSONArray productsJsonDataArray = responseJson.getJSONArray("products");
                    final List<ProductInfo2> products = new ArrayList<>(productsJsonDataArray.length());
                    for (int i = 0; i < productsJsonDataArray.length(); i++) {
                        // Each element reaches ProductInfo2 in its string form, so an object
                        // element arrives as its JSON text. An exception from any element fails
                        // the whole fetch.
                        products.add(new ProductInfo2(productsJsonDataArray.getString(i)));
                    }
                    // optString gives an empty string, not null, when windowTitle is absent.
                    final String windowTitle = responseJson.optString("windowTitle");

                    final BillingResult2 billingResult = BillingResult2.builder()
                        .setMessage("OK")
                        .setCode(0)
                        .build();

                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onProductsResponse(billingResult, windowTitle, products);
                        }
                    });
                } catch (Throwable t) {
                    // Any Throwable, including JSON errors and client failures, ends in the single
                    // error callback. The message falls back to "Unknown error" when the throwable
                    // has none.
                    String errorMessage = t.getMessage() == null ? "Unknown error" : t.getMessage();
                    final BillingResult2 billingResult = BillingResult2.builder()
                        .setMessage(errorMessage)
                        .setCode(6)
                        .build();

                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onProductsResponse(billingResult, null, null);
                        }
                    });
                }
            }
        });
    }
}
