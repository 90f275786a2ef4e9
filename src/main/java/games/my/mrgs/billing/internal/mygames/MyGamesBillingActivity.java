/*
 * Shows the web payment page in a WebView and reports the outcome back by broadcast. onCreate
 * builds a signed purchase URL from the product Bundle passed in the intent. Page script reports
 * results through the MRGSBilling JavaScript bridge, which records the latest code and purchase
 * JSON. onDestroy broadcasts that record once the activity finishes. The resultSent flag keeps
 * each instance to at most one PURCHASES_UPDATED broadcast, whether it comes from the
 * invalid-params path or from teardown.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.R;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesBillingActivity extends AppCompatActivity implements BillingWebViewClient.BillingHost {
    public static final int DEFAULT_RESULT_CODE = 0;

    private WebView webView;

    private Bundle productData;
    /**
     * -1 means no result has been recorded yet. The bridge stores only 0 (success) and 5 (failed
     * purchase). After a restore, any value other than -1 marks the purchase as completed.
     */
    private int lastResponseCode = -1;
    /**
     * Purchase JSON built by PurchaseResultParser for the recorded result; it stays null if that
     * parsing failed.
     */
    private String purchaseData;

    private boolean purchaseCompleted;
    private boolean resultSent;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mrgs_activty_my_games_billing);
        webView = findViewById(R.id.web_view);

        // Turns on cookie acceptance, including for file-scheme URLs, before any page loads.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new BillingWebViewClient(MyGamesBillingActivity.this));
        webView.setWebChromeClient(new ConsoleChromeClient());
        // Exposes BillingResultListener to page script as MRGSBilling; only methods annotated with
        // JavascriptInterface can be called. It is added before loadUrl so that the first page
        // already sees it.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A null savedInstanceState means a fresh launch, so the signed URL is built and loaded
        // here. Otherwise only the recorded fields are read back and no URL is loaded.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent == null) {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            productData = intent.getBundleExtra("product.data");
            // Without product data there is nothing to buy, so the activity finishes. onDestroy
            // then broadcasts the closed-dialog result with code 1.
            if (productData == null || productData.isEmpty()) {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }
            final Bundle data = productData;

            final String productUrl = data.getString("market_url");
            final String appId = data.getString("app_id");
            final String userId = data.getString("user_id");
            final String developerPayload = data.getString("developer_payload");
            final String mygamesAccessToken = data.getString("mygames_auth_token");
            final String deviceId = data.getString("device_id");
            final String country = data.getString("country");
            final String language = data.getString("language");
            final String appVersionName = data.getString("app_version_name");
            final String appVersionCode = data.getString("app_version_code");
            final String appsflyerId = data.getString("app_appsflyer_id");

            // Starts from the query parameters already in market_url, then adds or overwrites the
            // fixed ones. Optional values are added only when non-empty, so empty ones stay out of
            // both the query and the signature.
            final Uri productUri = Uri.parse(productUrl);
            final MRGSMap params = new MRGSMap();
            for (String paramName : productUri.getQueryParameterNames()) {
                params.put(paramName, productUri.getQueryParameter(paramName));
            }
            params.put("appId", appId);
            params.put("userId", userId);
            params.put("platform", "Android");
            if (MRGSStringUtils.isNotEmpty(developerPayload)) {
                params.put("developerPayload", developerPayload);
            }
            if (MRGSStringUtils.isNotEmpty(mygamesAccessToken)) {
                params.put("mygamesAccessToken", mygamesAccessToken);
            }
            if (MRGSStringUtils.isNotEmpty(deviceId)) {
                params.put("deviceId", deviceId);
            }
            if (MRGSStringUtils.isNotEmpty(country)) {
                params.put("country", country);
            }
            if (MRGSStringUtils.isNotEmpty(language)) {
                params.put("language", language);
            }
            if (MRGSStringUtils.isNotEmpty(appVersionName)) {
                params.put("appVersion", appVersionName);
            }
            if (MRGSStringUtils.isNotEmpty(appVersionCode)) {
                params.put("appBuild", appVersionCode);
            }
            if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                params.put("appsflyerId", appsflyerId);
            }
            // The current Unix time goes in as t, so the query and its hash change over time.
            params.put("t", MRGS.timeUnix());

            // The signature is the MD5 of the encoded query, the MRGSDefine value and the app
            // secret, joined with '&'. The same query string is the one sent, so the order of its
            // parameters is whatever formatForHTTP produces.
            final String query = MRGS.formatForHTTP(params, null);
            final String hash = MRGS.md5(String.format("%s&%s&%s",
                query,
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
                MRGSApplication.getInstance().getAppSecret()));
            // Everything before the first '?' in market_url is kept, and the merged query replaces
            // the original one. For example, an original item=7 reappears inside the new query
            // because it was copied into params, and hash goes last.
            final String buyUrl = productUrl.split("\\?")[0] + "?" + query + "&hash=" + hash;
            webView.loadUrl(buyUrl);
        } else {
            productData = savedInstanceState.getBundle("product.data");
            lastResponseCode = savedInstanceState.getInt("last_response_code");
            purchaseData = savedInstanceState.getString("purchase_data");
            // A recreated activity treats the purchase as completed whenever a result code was
            // stored, so a result recorded before recreation is still broadcast when the activity
            // finishes.
            purchaseCompleted = lastResponseCode != -1;
        }

        String productTitle = null;
        if (productData != null) {
            productTitle = productData.getString("app_store_title_key");
        }
        // Falls back to a fixed store title when the Bundle lacks app_store_title_key or the
        // activity was restored without product data.
        setTitle(MRGSStringUtils.isEmpty(productTitle) ? "Market | Game Store" : productTitle);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Only a real finish reports a result. Destruction for a configuration change sends
        // nothing, and the saved fields carry the result over to the new instance.
        if (isFinishing()) {
            final Intent result = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            result.setPackage(getApplicationContext().getPackageName());
            if (!this.resultSent) {
                this.resultSent = true;
                // With no recorded bridge result, closing is reported as code 1 with a message;
                // otherwise the last code and purchase JSON are forwarded. setPackage limits
                // delivery to this app's own receivers.
                if(purchaseCompleted) {
                    result.putExtra("response_code", lastResponseCode);
                    result.putExtra("inapp_purchase_data", purchaseData);
                } else {
                    result.putExtra("response_code", 1);
                    result.putExtra("response_message", "Billing dialog closed.");
                }
                sendBroadcast(result);
            }
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Saves the fields that onCreate reads back. purchaseCompleted is not saved because it is
        // rebuilt from lastResponseCode.
        outState.putBundle("product.data", productData);
        outState.putInt("last_response_code", lastResponseCode);
        outState.putString("purchase_data", purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Called by BillingWebViewClient when the page navigates to its error page. It sends code 6
     * and finishes, and resultSent then keeps onDestroy from sending a second broadcast.
     */
    public final void sendInvalidParamsResult() {
        if (!resultSent) {
            this.resultSent = true;
            Intent result = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            result.setPackage(getApplicationContext().getPackageName());
            result.putExtra("response_code", 6);
            result.putExtra("response_message", "Invalid web params.");
            sendBroadcast(result);
            finish();
        }
    }

    /**
     * Opens the URL in another app through ACTION_VIEW. If starting that activity throws, for
     * example because no app handles the intent, the error is logged and a dialog tells the user
     * instead.
     */
    public final void openExternalBrowser(String url) {
        try {
            MyGamesBillingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            MRGSLog.error("MRGSMyGamesBillingActivity, couldn't open browser: " + e.getMessage(), e);
            new AlertDialog.Builder(MyGamesBillingActivity.this)
                .setTitle(R.string.mrg_billing_browser_not_found_title)
                .setMessage(R.string.mrg_billing_browser_not_found_message)
                .setPositiveButton(R.string.mrg_billing_browser_not_found_ok, MyGamesBillingActivity::dismissDialog)
                .create()
                .show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * JavaScript bridge object; page script calls its single method with a JSON string whose
     * status field selects the outcome.
     */
    private class BillingResultListener {
        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String purchaseResult) {
            MRGSLog.d("BillingResultListener#callback: " + purchaseResult);

            BillingResult2 billingResult;
            // Maps the page's report to a code: empty input or unparsable JSON gives 6, status
            // successfulPurchase gives 0, failedPurchase gives 5 with detail as the message, and
            // any other status gives 6. For example, {"status":"failedPurchase"} with no detail
            // yields code 5 with the internal-error message.
            if (purchaseResult == null || purchaseResult.length() == 0) {
                billingResult = BillingResult2.builder()
                    .setCode(6)
                    .setMessage("Purchase result is empty.")
                    .build();
            } else {
                try {
                    final JSONObject jsonData = new JSONObject(purchaseResult);
                    if ("successfulPurchase".equals(jsonData.optString("status"))) {
                        billingResult = BillingResult2.builder()
                            .setCode(0)
                            .setMessage("OK")
                            .build();
                    } else if ("failedPurchase".equals(jsonData.optString("status"))) {
                        String errorDescription = jsonData.optString("detail");
                        if (errorDescription == null || errorDescription.length() == 0) {
                            errorDescription = "An internal error occurred.";
                        }

                        billingResult = BillingResult2.builder()
                            .setCode(5)
                            .setMessage(errorDescription)
                            .build();
                    } else {
                        billingResult = BillingResult2.builder()
                            .setCode(6)
                            .setMessage("An internal error occurred.")
                            .build();
                    }
                } catch (JSONException e) {
                    MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResult);
                    billingResult = BillingResult2.builder()
                        .setCode(6)
                        .setMessage("Received an invalid purchase data.")
                        .build();
                }
            }

            // Only codes 0 and 5 change the recorded state; a code 6 result leaves it as it was. A
            // later success overwrites an earlier failure.
            if (billingResult.getResponseCode() == 0) {
                purchaseCompleted = true;
                lastResponseCode = 0;
                purchaseData = PurchaseResultParser.buildPurchaseResultJson(productData, purchaseResult);
            } else if (
                billingResult.getResponseCode() == 5 &&
                lastResponseCode != 0
            ) {
                // Ошибка покупки не перезаписывает уже успешный результат.
                purchaseCompleted = true;
                lastResponseCode = 5;
                purchaseData = PurchaseResultParser.buildPurchaseResultJson(productData, purchaseResult);
            }
        }
    }
}
