/*
 * Keeps the user's CCPA state and pushes the matching data-sharing choice to detected SDKs through
 * a PrivacyMediator. The constructor and reset apply the stored preference immediately.
 * fetchCountyIfNeeded asks the GDPR module for compliance info and stores whether the user is
 * under CCPA. The volatile flag records that a result arrived, so later calls skip the request.
 */
package games.my.mrgs.ccpa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;

public class MRGSCCPAImpl extends MRGSCCPA {

    private volatile boolean isComplianceChecked = false;
    private final MRGSCCPAState state;
    private final PrivacyMediator mediator;

    public MRGSCCPAImpl(final Activity activity) {
        this.state = new MRGSCCPAState(activity);
        this.mediator = new PrivacyMediator(activity);
        this.updateMediator(activity);
    }

    /**
     * Preference 1 blocks sharing and marks the SDKs as disabled. Any other value re-enables
     * sharing only if an earlier call had disabled it, so SDKs never switched off are left
     * untouched.
     */
    private void updateMediator(Context context) {
        int preference = this.getCCPAUserPreference();
        if (preference == 1) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData(context);
        } else if (state.hasDisabledExternalSDKs()) {
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData(context);
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return this.state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        return this.state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(int preference) {
        // Only stores the value; the mediator is not updated here, so SDK settings follow it on
        // the next construction or reset.
        this.state.setCCPAPreference(preference);
    }

    public void fetchCountyIfNeeded(final Context context, final String country) {
        if (!isComplianceChecked) {
            ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context, country, this::onComplianceChanged);
        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    private void onComplianceChanged(ComplianceInfo ci) {
        // A null result leaves the flag unset, so a later fetchCountyIfNeeded call asks again.
        if (ci == null) return;
        this.isComplianceChecked = true;
        Log.d("MRGSGDPR", "isUnderCCPA: " + ci.isUnderCCPA());
        this.state.setUnderCCPA(ci.isUnderCCPA());
    }

    /**
     * Clearing state before updateMediator means the cleared preference decides the SDK settings,
     * re-enabling sharing if it had been disabled, unless the preference still reads 1.
     */
    public void reset(Context context) {
        this.state.clear();
        this.updateMediator(context);
    }
}
