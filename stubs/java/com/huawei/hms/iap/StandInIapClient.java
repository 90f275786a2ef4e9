package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

/**
 * Stand-in for Huawei IAP's client implementation (the IAP SDK is not part of this code): answers
 * from the stand-in store on this device, HuaweiStoreStandIn. Listeners of the returned tasks are
 * called on the main looper.
 */
final class StandInIapClient implements IapClient {

    private final Context context;

    StandInIapClient(Context context) {
        this.context = context;
    }

    /**
     * Lets pending payments through. Payments on the stand-in store complete at once, so there are
     * never pending ones and nothing changes.
     */
    @Override
    public void enablePendingPurchase() {
    }

    /**
     * Always succeeds here and ignores isSupportAppTouch; the SDK's check fails when no HUAWEI ID
     * is signed in or the account's region does not support IAP.
     */
    @Override
    public Task<IsEnvReadyResult> isEnvReady(boolean isSupportAppTouch) {
        final IsEnvReadyResult result = new IsEnvReadyResult(OrderStatusCode.ORDER_STATE_SUCCESS,
                HuaweiStoreStandIn.carrierId());
        result.setStatus(success());
        return Tasks.fromResult(result);
    }

    @Override
    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq request) {
        final ProductInfoResult result = new ProductInfoResult(
                HuaweiStoreStandIn.productInfos(request.getPriceType(), request.getProductIds()));
        result.setStatus(success());
        return Tasks.fromResult(result);
    }

    @Override
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
        final Intent paymentIntent;
        try {
            paymentIntent = HuaweiStoreStandIn.paymentIntent(request.getProductId(), request.getPriceType(),
                    request.getDeveloperPayload(), context != null ? context.getPackageName() : null);
        } catch (IapApiException e) {
            return Tasks.fromException(e);
        }
        final PurchaseIntentResult result = new PurchaseIntentResult();
        result.setStatus(new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "success", paymentIntent));
        return Tasks.fromResult(result);
    }

    /** Reads the payment screen's result Intent; no Intent gives an empty result with an error message. */
    @Override
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        // The return code extra is never read into the result, unlike in the SDK.
        final PurchaseResultInfo info = new PurchaseResultInfo();
        if (data == null) {
            info.setErrMsg("No payment result");
            return info;
        }
        info.setInAppPurchaseData(data.getStringExtra(HuaweiStoreStandIn.EXTRA_PURCHASE_DATA));
        info.setInAppDataSignature(data.getStringExtra(HuaweiStoreStandIn.EXTRA_PURCHASE_SIGNATURE));
        info.setErrMsg(data.getStringExtra(HuaweiStoreStandIn.EXTRA_ERR_MSG));
        return info;
    }

    @Override
    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
        final OwnedPurchasesResult result = HuaweiStoreStandIn.ownedPurchases(request.getPriceType());
        result.setStatus(success());
        return Tasks.fromResult(result);
    }

    @Override
    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq request) {
        try {
            HuaweiStoreStandIn.consume(request.getPurchaseToken());
        } catch (IapApiException e) {
            return Tasks.fromException(e);
        }
        final ConsumeOwnedPurchaseResult result = new ConsumeOwnedPurchaseResult();
        result.setStatus(success());
        return Tasks.fromResult(result);
    }

    @Override
    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq request) {
        final Intent page;
        try {
            page = HuaweiStoreStandIn.storePageIntent(request.getType());
        } catch (IapApiException e) {
            return Tasks.fromException(e);
        }
        final StartIapActivityResult result = new StartIapActivityResult(page);
        result.setStatus(success());
        return Tasks.fromResult(result);
    }

    private static Status success() {
        return new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "success");
    }
}
