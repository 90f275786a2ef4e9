/*
 * Implements the GDPR and CCPA logic behind MRGSGDPR. checkCompliance fetches the server's answer
 * for a project, keeps it in the volatile complianceInfo and persists it through GDPRStorage. The
 * agreement queries read that cache, falling back to storage and then to the remote config. CCPA
 * calls go through one lazily created MRGSCCPAImpl when an activity is at hand. Otherwise they
 * read or write MRGSCCPAState directly. The storage and the CCPA object are created on first use
 * from whatever context arrives first, and are shared after that.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;
import games.my.mrgs.ccpa.internal.MRGSCCPAState;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.MRGSGDPRAgreement;
import games.my.mrgs.gdpr.MRGSGDPRRegulation;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.IOException;

import org.json.JSONException;

/**
 * The single MRGSGDPR: asks the SDK's server which regulations apply to the user
 * (checkCompliance), keeps the accepted agreement and drives the CCPA preference through
 * MRGSCCPAImpl.
 */
public final class GDPR extends MRGSGDPR {

    /**
     * These match the 0 and 1 documented on MRGSGDPR. Any other value is rejected in
     * setUserChangedCCPAPreferences.
     */
    private static final int CCPA_ALLOW_SHARE = 0;
    private static final int CCPA_PREVENT_SHARE = 1;

    /**
     * Created with the first activity that needs it; it applies the stored CCPA preference to the
     * libraries when created.
     */
    private MRGSCCPAImpl ccpa;
    /**
     * Created once from the first context given, then shared by all agreement methods. Volatile
     * for the double-checked creation in storage().
     */
    private volatile GDPRStorage storage;
    /**
     * The latest compliance answer, read from the storage until the server gives one.
     */
    private volatile ComplianceInfo complianceInfo;

    public GDPR() {
    }

    /**
     * Applies the stored CCPA preference and asks the server once whether the user is under CCPA.
     * Called by the module each time the application comes to the foreground.
     */
    void onAppStart(@NonNull Activity activity, @Nullable String appId) {
        // The CCPA object is created before the appId check, so the stored preference is applied
        // even when the appId is empty and no fetch is made.
        final MRGSCCPAImpl impl = ccpa(activity);
        if (MRGSStringUtils.isNotEmpty(appId)) {
            impl.fetchCountyIfNeeded(activity, appId);
        }
    }

    // region Compliance

    /**
     * Asks the server (GET pub/projectComplianceInfo.php?appId=...) which regulations apply to the
     * user of the project appId (the application's own id when empty) and stores the answer. The
     * callback gets the answer on the main thread, or null when the server gave none.
     */
    public void checkCompliance(@NonNull Context context,
                                @Nullable String appId,
                                @Nullable Consumer<ComplianceInfo> callback) {
        // Resolved before the request, so the response handler can store the answer without
        // needing the context.
        final GDPRStorage storage = storage(context);
        // An empty or null appId falls back to the application's own id. The check below catches
        // the case where that id is empty as well.
        final String id = MRGSStringUtils.isEmpty(appId) ? MRGSApplication.getInstance().getAppId() : appId;
        if (MRGSStringUtils.isEmpty(id)) {
            MRGSLog.error("MRGSGDPR#checkCompliance failed, cause: appId is empty");
            deliver(callback, null);
            return;
        }

        final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().complianceInfo(id);
        final HttpRequest request = new HttpRequest.Builder().url(url).build();
        // Every path in both handlers ends in exactly one deliver call, so the callback always
        // gets an answer: the info, or null on any failure.
        TransferManager.requestAsync(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("MRGSGDPR#checkCompliance failed: " + e);
                deliver(callback, null);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                // An unsuccessful HTTP status is treated like a network failure and the body is
                // not parsed.
                if (!response.isSuccessful()) {
                    MRGSLog.error("MRGSGDPR#checkCompliance failed: " + response + " " + response.body());
                    deliver(callback, null);
                    return;
                }
                final ComplianceInfo info;
                try {
                    info = ComplianceInfo.fromResponse(id, response.body());
                } catch (JSONException e) {
                    MRGSLog.error("MRGSGDPR#checkCompliance: invalid answer: " + response.body(), e);
                    deliver(callback, null);
                    return;
                }
                MRGSLog.d("MRGSGDPR: " + info);
                // The in-memory cache is set first, so queries in this process see the new answer
                // at once. The storage write lets the next launch start from it.
                complianceInfo = info;
                storage.writeComplianceInfo(info);
                deliver(callback, info);
            }
        });
    }

    private static void deliver(@Nullable Consumer<ComplianceInfo> callback, @Nullable ComplianceInfo info) {
        if (callback != null) {
            // The callback runs on the UI thread whatever thread the network layer answered on, so
            // callers can touch views inside it.
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(info));
        }
    }

    @Nullable
    private ComplianceInfo latestComplianceInfo(@NonNull Context context) {
        // The volatile field is read once. If storage has nothing, the cache stays null and the
        // next call tries storage again.
        ComplianceInfo info = complianceInfo;
        if (info == null) {
            info = storage(context).readComplianceInfo();
            complianceInfo = info;
        }
        return info;
    }

    /**
     * The agreement's version the server named, else the one of the remote config, else 0.
     */
    private static int currentVersion(@Nullable ComplianceInfo info) {
        // For example, a server version of 5 gives 5. A server version of 0 with a remote config
        // gdprVersion of 4 gives 4. No answer and no config gives 0.
        if (info != null && info.getAgreementVersion() > 0) {
            return info.getAgreementVersion();
        }
        final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        return config != null ? config.getGdprVersion() : 0;
    }

    // endregion

    // region Agreement

    /**
     * The agreement that applies to the user now, from the latest compliance answer; the general
     * agreement while there is none.
     */
    @NonNull
    public MRGSGDPRAgreement getAgreement(@NonNull Context context) {
        final ComplianceInfo info = latestComplianceInfo(context);
        // With no answer anywhere, the result is GDPR, the remote config version and an empty
        // publisher.
        return new MRGSGDPRAgreement(info != null ? info.getRegulation() : MRGSGDPRRegulation.GDPR,
                currentVersion(info),
                info != null ? info.getPublisher() : "");
    }

    /**
     * True when the current agreement is newer than the one the user accepted (or the user
     * accepted none).
     */
    public boolean hasNewAgreementVersion(@NonNull Context context) {
        // For example, current 3 against accepted 2 gives true. With nothing accepted the stored
        // version is 0, so any positive current version gives true, and a current version of 0
        // gives false.
        return currentVersion(latestComplianceInfo(context)) > storage(context).readAcceptedVersion();
    }

    /**
     * True when the server names a publisher other than the one of the accepted agreement.
     */
    public boolean hasNewPublisher(@NonNull Context context) {
        final ComplianceInfo info = latestComplianceInfo(context);
        final String publisher = info != null ? info.getPublisher() : "";
        // An empty server publisher always gives false. A server publisher "A" against an accepted
        // "" or "B" gives true.
        return !publisher.isEmpty() && !publisher.equals(storage(context).readAcceptedPublisher());
    }

    public boolean hasAgreementAcceptedAtLeastOnce(@NonNull Context context) {
        return storage(context).isAgreementAccepted();
    }

    /**
     * Records the agreement with what is known of it now. When the latest compliance answer is not
     * for appId, the server is asked and the record completed with its answer.
     */
    @Override
    public void setUserHasAcceptedAgreement(@NonNull Context context,
                                            boolean withAdvertising,
                                            boolean underCoppa,
                                            @Nullable String appId) {
        final GDPRStorage storage = storage(context);
        final String id = MRGSStringUtils.isEmpty(appId) ? MRGSApplication.getInstance().getAppId() : appId;
        final ComplianceInfo info = latestComplianceInfo(context);
        // The cached answer is used only if it is for the same project. Otherwise the record
        // starts with the fallback version, an empty publisher and GDPR. known is false when id is
        // null.
        final boolean known = info != null && info.getAppId().equals(id);
        // The returned time identifies this record, so the fetch below can complete it only if it
        // is still the latest.
        final long acceptedAt = storage.writeAcceptedAgreement(id != null ? id : "",
                currentVersion(known ? info : null),
                known ? info.getPublisher() : "",
                known ? info.getRegulation() : MRGSGDPRRegulation.GDPR,
                withAdvertising,
                underCoppa);
        MRGSLog.d("MRGSGDPR: agreement accepted, appId: " + id + ", withAdvertising: " + withAdvertising
                + ", underCoppa: " + underCoppa);

        // Only an unknown project with a usable id triggers a fetch. If the fetch fails (fetched
        // is null), the provisional record is kept as written.
        if (!known && MRGSStringUtils.isNotEmpty(id)) {
            checkCompliance(context, id, fetched -> {
                if (fetched != null) {
                    // updateAcceptedAgreement ignores the answer if another acceptance was
                    // recorded meanwhile, so a late answer cannot overwrite a newer record.
                    storage.updateAcceptedAgreement(acceptedAt, currentVersion(fetched),
                            fetched.getPublisher(), fetched.getRegulation());
                }
            });
        }
    }

    @NonNull
    private GDPRStorage storage(@NonNull Context context) {
        // Double-checked creation on this instance's lock. Later contexts are ignored once the
        // storage exists.
        GDPRStorage result = storage;
        if (result == null) {
            synchronized (this) {
                result = storage;
                if (result == null) {
                    storage = result = new GDPRStorage(context);
                }
            }
        }
        return result;
    }

    // endregion

    // region CCPA

    @Override
    public boolean shouldShowCCPAButton(@Nullable Context context) {
        // A non-activity context still reaches the CCPA object when the service has a current
        // activity.
        final Activity activity = activity(context);
        if (activity != null) {
            final MRGSCCPAImpl impl = ccpa(activity);
            final String appId = MRGSApplication.getInstance().getAppId();
            if (MRGSStringUtils.isNotEmpty(appId)) {
                impl.fetchCountyIfNeeded(activity, appId);
            }
            // The fetch above runs in the background, so on the first call this can still give the
            // stored answer and change later.
            return impl.isUnderCCPA();
        }
        final Context any = anyContext(context);
        // With no activity and no context at all, the button is not shown.
        return any != null && new MRGSCCPAState(any).isUnderCCPA();
    }

    /**
     * With an activity the choice reaches the libraries at once (a new MRGSCCPAImpl applies the
     * stored preference); without one it is only stored and applied at the next start.
     */
    @Override
    public void setUserChangedCCPAPreferences(@Nullable Context context, int preference) {
        if (preference != CCPA_ALLOW_SHARE && preference != CCPA_PREVENT_SHARE) {
            MRGSLog.error("MRGSGDPR#setUserChangedCCPAPreferences failed, cause: preference must be 0 or 1, got "
                    + preference);
            return;
        }
        final Activity activity = activity(context);
        // Without an activity only the stored state changes. Nothing reaches the libraries until
        // an MRGSCCPAImpl is next created.
        if (activity == null) {
            final Context any = anyContext(context);
            if (any == null) {
                MRGSLog.error("MRGSGDPR#setUserChangedCCPAPreferences failed, cause: no context");
                return;
            }
            new MRGSCCPAState(any).setCCPAPreference(preference);
            MRGSLog.d("MRGSGDPR: CCPA preference " + preference + " stored, applied at the next start");
            return;
        }
        // The lock spans the check, the write and the replacement, so two concurrent calls cannot
        // both rebuild the CCPA object. The nested synchronized ccpa() call reuses the same
        // monitor.
        synchronized (this) {
            final MRGSCCPAImpl impl = ccpa(activity);
            // Setting the same value again returns early and avoids rebuilding the CCPA object.
            if (impl.getCCPAUserPreference() == preference) {
                return;
            }
            impl.setCCPAUserPreference(preference);
            // Replacing the object makes the new MRGSCCPAImpl apply the just-stored preference to
            // the libraries, as its creation does.
            ccpa = new MRGSCCPAImpl(activity);
        }
    }

    @Override
    public int getCurrentCCPAUserPreference(@Nullable Context context) {
        final Activity activity = activity(context);
        if (activity != null) {
            return ccpa(activity).getCCPAUserPreference();
        }
        final Context any = anyContext(context);
        // With no context of any kind the default 0, allow sharing, is returned.
        return any != null ? new MRGSCCPAState(any).getCCPAPreference() : CCPA_ALLOW_SHARE;
    }

    @NonNull
    private synchronized MRGSCCPAImpl ccpa(@NonNull Activity activity) {
        if (ccpa == null) {
            ccpa = new MRGSCCPAImpl(activity);
        }
        return ccpa;
    }

    @Nullable
    private static Activity activity(@Nullable Context context) {
        // A null or non-activity context falls back to the service's current activity, which may
        // itself be null.
        return context instanceof Activity ? (Activity) context : MRGService.getInstance().getCurrentActivity();
    }

    @Nullable
    private static Context anyContext(@Nullable Context context) {
        // A null context falls back to the application context, which may also be null. Callers
        // check for that.
        return context != null ? context : MRGService.getAppContext();
    }

    // endregion
}
