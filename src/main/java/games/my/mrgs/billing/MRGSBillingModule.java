/*
 * Sets up the billing module when the service starts, and routes later server replies back to the
 * active billing back end. init registers this module for BankCheckReceipt transfer results and
 * installs the MY.GAMES billing back end. It then fills the shared BillingWrapper with a
 * substitute or a factory-built store billing and starts its connection. Activity start and stop
 * are relayed to the wrapper. Upload results are turned into requestSuccess or requestFail calls
 * on the wrapper's back end.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements
        MRGSTransferManager.MRGSTransferManagerDelegate,
        OnIntegrationInterceptor {

    /**
     * Compared with the billing version recorded at first run when no remote config is available.
     */
    private static final int BILLING_CODE_BASE_V2 = 2;
    /**
     * Added to integration-check requests with the value 1, marking that this module is present.
     */
    private static final String KEY_BILLING_ENABLED = "is_using_mrgs_bank";
    private static final String TAG = "MRGSBilling";

    /**
     * Always installs the MY.GAMES back end into its own wrapper, whether or not it ends up as the
     * main billing.
     */
    private void initializeMyGamesBilling() {
        MyGameBillingWrapper billing = (MyGameBillingWrapper) MRGSMyGamesBilling.getInstance();
        billing.setBase(new games.my.mrgs.billing.MyGamesBilling());
    }

    @Override
    public String getBuild() {
        return String.valueOf(11395);
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.13.2";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.13.2:11395".
        return getVersion() + ":" + getBuild();
    }

    /**
     * Always returns true. The order matters: the transfer delegate and the MY.GAMES back end are
     * set before the wrapper is filled, because the "my-games" substitution reads
     * MRGSMyGamesBilling.getInstance().
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> platformParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).billingEnabled();

        MRGServiceImpl instance = (MRGServiceImpl) service;
        instance.registerTransferManagerDelegate("BankCheckReceipt", this);


        this.initializeMyGamesBilling();

        final BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        // When any substitution is set, the default factory path is skipped entirely. Only the
        // exact value "my-games" installs a back end, so any other non-empty value leaves whatever
        // the wrapper already held, the stub on a first start.
        if (MRGSStringUtils.isNotEmpty(params.getBillingSubstitution())) {
            if (params.getBillingSubstitution().equals("my-games")) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
                wrapper.setBase(MRGSMyGamesBilling.getInstance());
            }
        } else {
            // If a real back end was already set before init, it is kept and no new billing is
            // created or connected.
            if (!wrapper.isInitialised()) {
                MRGSLog.d("MRGSBilling: use default billing behaviour.");
                final Context context = instance.getContext();
                final MRGSSamsungBillingParams samsungParams = BillingUtils.findSamsungParams(moduleParams, platformParams);
                final MRGSConfig conf = MRGSRemoteConfig.getInstance().getLatestConfig();
                // The remote config decides when it exists. Without it, new billing is used only
                // if the first-run billing version equals 2; for example version 2 gives true and
                // version 1 gives false.
                final boolean newBillingAvailable = (conf != null) ? conf.isNewBillingAvailable() : (params.getBillingVersionAtFirstRun() == BILLING_CODE_BASE_V2);
                final MRGSBilling billing = BillingFactoryKt.createBilling(context, params, samsungParams, newBillingAvailable);

                wrapper.setBase(billing);
                // The connection is started only after setBase, so it reaches the new back end and
                // not the stub.
                wrapper.startConnection();
            } else {
                MRGSLog.d("MRGSBilling: already have an initialized billing: " + wrapper.getBillingName());
            }
        }

        return true;
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {

    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        request.addPostParam(KEY_BILLING_ENABLED, 1);
    }

    @Override
    public void onStart(final Activity activity) {
        ((BillingWrapper) MRGSBilling.getInstance()).onStart();
    }

    @Override
    public void onStop(final Activity activity) {
        ((BillingWrapper) MRGSBilling.getInstance()).onStop();
    }



    /**
     * The error is always logged. The action is read from data.params.GET.action, and if any level
     * along that path is missing, the method returns without notifying the back end.
     */
    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap params) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);

        if (data == null) return;

        MRGSMap dataParams = (MRGSMap) data.valueForKey("params");
        if (dataParams == null) return;

        MRGSMap get = (MRGSMap) dataParams.valueForKey("GET");
        if (get == null) return;

        final String action = (String) get.valueForKey("action");
        MRGSPayLog.log("uploadFailed", action + " - " + error);

        // A null error still produces a description ending in "unknown", and the failure is
        // reported with the server-unreachable code (6).
        final String errorDescription = (error != null)
                ? "[NetProblem] " + action + " - " + error
                : "[NetProblem] " + action + " - unknown";
        ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, errorDescription, null, params);
    }

    @Override
    public void uploadFinished(String response, MRGSMap data) {
        MRGSLog.d("MRGSBillingModule uploadFinished");

        MRGSMap responseDict = MRGSJson.mapWithString(response);
        if (responseDict == null || responseDict.valueForKey("action") == null) return;

        // Replies whose request was marked PAYMENT_STAT_ONLY are ignored. A missing flag counts as
        // false, so the reply is handled.
        Boolean paymentStatOnly = (Boolean) data.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
        if (paymentStatOnly == null || !paymentStatOnly) {
            final Object errorText = responseDict.valueForKey("errorText");
            final Object sqValue = responseDict.valueForKey("sq");
            // An errorText in the reply means validation failed. An absent sq becomes an empty
            // string in both branches, and the request data is passed to the back end as params.
            if (errorText != null) {
                final String errorDescription = "[SrvAns]" + errorText.toString();
                final String sq = (sqValue != null) ? sqValue.toString() : "";
                ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, errorDescription, sq, data);
            } else {
                final String value = responseDict.valueForKey("response").toString();
                final String sq = (sqValue != null) ? sqValue.toString() : "";
                ((BillingWrapper) MRGSBilling.getInstance()).requestSuccess(value, sq, data);
            }
        }
    }
}
