/*
 * Implements the age-restriction facade. It decides whether the flow is needed, shows the dialog
 * with a localization read from an assets JSON file, and sends email create and check requests in
 * the background, posting their results to the UI thread. showCoppaFlowIfNeed merges the global
 * listener and an optional per-call callback into one ResultHandler, checks the activity and the
 * setUp credentials, creates the shared CoppaStorage on first use, then runs the decision chain in
 * shouldShowCoppaInternal. setUp must run before the flow, or the handler receives an appIdNotSet
 * error.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAParameters;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.MRGSCheckEmailResult;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoppaIml extends MRGSCOPPA {

    /**
     * Error code given to every MRGSError built from a failed createEmail or checkEmail request;
     * the exception's message becomes the error text.
     */
    private static final int ERROR_NETWORK_REQUEST = 4;
    /**
     * Asset path of a JSON array of localization objects, which getSupportedLocalizations turns
     * into a map keyed by language.
     */
    private static final String ASSETS_FILE_LOCALIZATION = "coppa/mrgscoppa_langs.json";
    private static final String KOREAN_LANGUAGE = "ko";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * Returned by getParameters; its file names and restrict flag are copied into CoppaOptions
     * each time the dialog is shown, so changes made before a show call take effect on that show.
     */
    private final MRGSCOPPAParameters parameters = new COPPAParameters();
    /**
     * Built in the constructor from providers bound to this instance rather than from the
     * credential strings themselves.
     */
    private final CoppaApi api;

    private String appId;
    private String appSecret;
    private OnShowResultListener listener;
    /**
     * Null until a show or shouldShowCoppa call supplies a context; written once under the
     * instance lock and read without it elsewhere, so volatile makes the write visible to those
     * readers.
     */
    private volatile CoppaStorage storage;

    /**
     * Casts the MRGService singleton to MRGServiceImpl to reach its host, so any other
     * implementation makes construction throw ClassCastException.
     */
    public CoppaIml() {
        final AppIdProvider appIdProvider = new AppIdProvider(this);
        final AppSecretProvider appSecretProvider = new AppSecretProvider(this);
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();

        api = new CoppaApiImpl(appIdProvider, appSecretProvider, host);
    }

    /**
     * Sets application context and creates the storage once.
     */
    private synchronized void initStorageOnce(Context context) {
        // Only the first context creates the storage and sets the app context; later calls, even
        // with a different context, change nothing.
        if (storage == null) {
            MRGServiceImpl.setAppContext(context);
            storage = new CoppaStorage(context);
        }
    }

    /**
     * Returns null until initStorageOnce has run.
     */
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * No validation here; null or empty values are rejected only when showCoppaFlowIfNeed runs.
     */
    public void setUp(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(OnShowResultListener listener) {
        this.listener = listener;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback) {
        // The global listener is read once, so replacing it while a flow runs does not affect this
        // call; with neither listener nor callback the handler gets an empty list and results go
        // nowhere.
        final List<OnShowResultListener> listeners = new ArrayList<>();
        final OnShowResultListener listener = this.listener;
        if (listener != null) {
            listeners.add(listener);
        }

        if (callback != null) {
            listeners.add(new OnShowResultListenerAdapter(callback));
        }

        final ResultHandler handler = new ResultHandler(listeners);

        // Checked before storage setup because the application context is taken from the activity.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(handler, MRGSCOPPAException.activityNotFound());
            return;
        }

        initStorageOnce(activity.getApplicationContext());

        // Checked after storage setup, so the storage exists even when this call ends with
        // appIdNotSet.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(handler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        // The decision may arrive later, after a GDPR compliance request; the reason is used only
        // when the flow is not shown.
        shouldShowCoppaInternal(activity, (shouldShow, reason) -> {
            if (shouldShow) {
                final GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
                final MRGSGDPRAgreement agreement = gdpr.getAgreement(activity);

                Log.d("COPPA", "agreement: " + agreement);

                final Map<String, Localization> supported = getSupportedLocalizations(activity);
                // Use only English localization or only Korean localization.
                final boolean koreanUserWithSupportedKorean = agreement.getRegulation() == MRGSGDPRRegulation.PIPA
                        && supported.containsKey(KOREAN_LANGUAGE);
                // Example: PIPA regulation with "ko" in the map gives Korean; any other
                // regulation, or no "ko" entry, gives "en". If the asset failed to load the map is
                // empty and the HTML localization is null.
                final String languageCode = koreanUserWithSupportedKorean ? KOREAN_LANGUAGE : DEFAULT_LANGUAGE;
                final Localization localization = supported.get(languageCode);
                final UiLocalization uiLocalization = UiLocalization.fromLanguage(languageCode);

                CoppaDialog.show(activity,
                        CoppaOptions.builder()
                                .setAppId(appId)
                                .setBirthdayFile(parameters.getBirthdayFile())
                                .setEmailFile(parameters.getEmailFile())
                                .setCheckFile(parameters.getCheckFile())
                                .setRestrictFile(parameters.getRestrictFile())
                                .setRestrictEnabled(parameters.isRestrictEnabled())
                                .setHtmlLocalization(localization)
                                .setUiLocalization(uiLocalization)
                                .build(),
                        handler);
            } else {
                // Reports the skip reason, such as USER_OVERAGED or AGREEMENT_ACCEPTED, to every
                // listener in the handler.
                ResultHandler.sendResult(handler, reason);
            }
        });
    }

    /**
     * Checks whether user under COPPA alone.
     * @param context app context
     * @param callback complete callback
     */
    public void isUnderCoppa(Context context, Consumer<Boolean> callback) {
        final GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
        gdpr.checkCompliance(context, appId, v -> {
            // A null compliance result counts as not under COPPA.
            final boolean underCOPPA = v != null && v.isUnderCOPPA();
            Log.d(TAG, "isUnderCOPPA: " + underCOPPA);
            callback.accept(underCOPPA);
        });
    }

    /**
     * Returns an empty map if the asset cannot be opened, is empty or is not a JSON array; a
     * single bad element is logged and skipped. If two elements share a language, the later one
     * replaces the earlier.
     */
    private Map<String, Localization> getSupportedLocalizations(Context context) {
        final Map<String, Localization> localizationMap = new HashMap<>();

        try {
            String content = MRGSStreamUtils.streamToString(context.getAssets()
                    .open(ASSETS_FILE_LOCALIZATION));
            if (MRGSStringUtils.isEmpty(content)) {
                // Thrown only to reach the outer catch, which logs it and returns the empty map.
                throw new IllegalStateException(ASSETS_FILE_LOCALIZATION + " is broken.");
            }

            final JSONArray jsonArray = new JSONArray(content);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    final Localization localization = new Localization(jsonArray.getJSONObject(i));
                    localizationMap.put(localization.getLanguage(), localization);
                } catch (Exception e) {
                    Log.e(TAG, "Couldn't parse localization, cause: " + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Couldn't open localizations: " + ASSETS_FILE_LOCALIZATION, e);
        }

        return localizationMap;
    }

    /**
     * Should show Coppa.
     *
     * @param context  any context
     * @param callback receives whether the COPPA flow should be shown
     */
    public void shouldShowCoppa(Context context, Consumer<Boolean> callback) {
        // Creates the storage first so the internal check does not take its null-storage branch;
        // the reason is dropped and only the boolean reaches the caller.
        initStorageOnce(context);
        shouldShowCoppaInternal(context, (value, __) -> callback.accept(value));
    }

    /**
     * Checks run in fixed priority: no storage gives false and UNKNOWN; an accepted adult gives
     * false and USER_OVERAGED; pending emails give true at once; an accepted email leads to a
     * compliance refresh and then true only if the agreement version or publisher changed; an
     * earlier agreement acceptance gives false; otherwise the remote under-COPPA answer decides.
     */
    private void shouldShowCoppaInternal(Context context,
                                         BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> callback) {
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            callback.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        if (storage.wasAcceptedAdultUser()) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }

        if (storage.hasSavedPendingEmails()) {
            callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        final GDPR gdpr = (GDPR) MRGSGDPR.getInstance();

        if (storage.hasAtLeastOneAcceptedEmail()) {
            // Refresh compliance info before checking for agreement or publisher updates.
            gdpr.checkCompliance(context, appId, v -> {
                // The compliance value itself is ignored here; only the refreshed GDPR state is
                // read.
                if (gdpr.hasNewAgreementVersion(context) || gdpr.hasNewPublisher(context)) {
                    callback.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
                } else {
                    callback.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
                }
            });
        } else if (gdpr.hasAgreementAcceptedAtLeastOnce(context)) {
            callback.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
        } else {
            // Reached only when there is no accepted email and the agreement was never accepted;
            // true pairs with UNKNOWN, false with OUTSIDE_SCOPE_COPPA.
            isUnderCoppa(context, underCoppa -> {
                callback.accept(underCoppa,
                        underCoppa
                                ? MRGSCOPPAShowResult.Reason.UNKNOWN
                                : MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
            });
        }
    }

    /**
     * Send email request.
     */
    public void sendEmail(String email, String language, OnResponseCallback<MRGSSendEmailResult> callback) {
        // The request is started off the calling thread; success and failure are delivered on the
        // UI thread, and a null callback turns both into no-ops.
        MRGSThreadUtil.invokeInBackground(() -> sendEmailInternal(email, language, callback));
    }

    private void sendEmailInternal(String email,
                                   String language,
                                   OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, language, new Callback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject data) {
                if (callback != null) {
                    // Parsed on the background thread so only the finished result is posted to the
                    // UI thread.
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(data);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
                }
            }

            @Override
            public void onFailure(Exception ex) {
                if (callback != null) {
                    // Any failure, whatever its cause, is reported with code 4 and the exception's
                    // message.
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, ex.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }
        });
    }

    /**
     * Check emails approved status.
     */
    public void checkEmails(final List<String> emails, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Same threading as sendEmail: background request, UI-thread delivery, nothing delivered
        // for a null callback.
        MRGSThreadUtil.invokeInBackground(() -> checkEmailsInternal(emails, callback));
    }

    private void checkEmailsInternal(final List<String> emails, final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(emails, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                if (callback != null) {
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(data);
                    MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(result));
                }
            }

            @Override
            public void onFailure(Exception ex) {
                if (callback != null) {
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, ex.getMessage());
                    MRGSThreadUtil.runOnUiThread(() -> callback.onFailure(error));
                }
            }
        });
    }

    /**
     * Does nothing before the storage exists; after clearing, the next check finds no adult or
     * email records and falls through to the GDPR agreement and compliance checks.
     */
    public void reset() {
        if (storage != null) {
            storage.clear();
        }
    }

}
