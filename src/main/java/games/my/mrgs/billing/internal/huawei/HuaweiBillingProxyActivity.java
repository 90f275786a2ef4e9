/*
 * Runs the Huawei store purchase screen for the billing code and reports its outcome back.
 * onCreate takes a StatusFix from the launching intent and starts its resolution with request code
 * 100; onActivityResult forwards the parsed result to the active HuaweiBilling and closes. The
 * resolution is kept in saved state so a recreated activity still holds it without restarting the
 * flow.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

public class HuaweiBillingProxyActivity extends Activity {
    /**
     * Response code treated as success; any other value, or a result code other than RESULT_OK, is
     * logged.
     */
    public static final int NO_RESPONSE_CODE = 0;

    private StatusFix resolution;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Must equal the request code that StatusFix.startResolution uses.
        if (requestCode == 100) {
            // Parse response code.
            int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
            if (resultCode != RESULT_OK || responseCode != NO_RESPONSE_CODE) {
                MRGSLog.vp("HuaweiBillingProxyActivity Activity finished with resultCode "
                        + resultCode + " and billing's responseCode: " + responseCode);
            }
            // The result is forwarded even when the codes signal failure, leaving HuaweiBilling to
            // interpret responseCode. The casts require the billing instance to be a
            // BillingWrapper whose base is HuaweiBilling; otherwise they throw ClassCastException.
            PurchaseResultInfo response = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            BillingWrapper billingWrapper = (BillingWrapper) MRGSBilling.getInstance();
            HuaweiBilling huaweiBilling = (HuaweiBilling)billingWrapper.getBase();
            huaweiBilling.onPurchasesUpdated(responseCode, response);
        } else {
            MRGSLog.vp("HuaweiBillingProxyActivity Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
        }
        // Runs for any request code, so the activity always closes after one result.
        finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state means a fresh launch; a recreated activity only restores the
        // resolution and waits for the result.
        if (savedInstanceState == null) {
            MRGSLog.vp("HuaweiBillingProxyActivity Launching Huawei Store billing flow");

            this.resolution = getIntent().getParcelableExtra("resolution");
            try {
                this.resolution.startResolution(this);
            } catch (IntentSender.SendIntentException exception) {
                MRGSLog.vp("HuaweiBillingProxyActivity Got exception while trying to start a purchase flow: " + exception);
                BillingWrapper billingWrapper = (BillingWrapper) MRGSBilling.getInstance();
                HuaweiBilling huaweiBilling = (HuaweiBilling)billingWrapper.getBase();
                // -1 with no result info tells HuaweiBilling that the flow could not start.
                huaweiBilling.onPurchasesUpdated(-1, null);

                finish();
            }
        } else {
            MRGSLog.vp("HuaweiBillingProxyActivity Launching Play Store billing flow from savedInstanceState");

            this.resolution = savedInstanceState.getParcelable("resolution");
        }

    }

    @Override
    protected final void onSaveInstanceState(Bundle out) {
        out.putParcelable("resolution", this.resolution);
    }

}
