package com.my.juggernautwars;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import games.my.mrgs.MRGService;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.didomi.MRGSDidomiListener;

import io.didomi.sdk.DidomiInitializeParameters;

public class MRGSDidomiController implements MRGSDidomiListener {
	private static final String tag = "[MrgsDidomi]";
	private final DidomiInitializeParameters settings = new DidomiInitializeParameters("YOUR_DIDOMI_API_KEY", null, null, null, false, null, "YOUR_DIDOMI_NOTICE_ID");
	private Activity activity;
	private Runnable onConsentAcquired;
	private Runnable onReadyCallback;
	private MRGSDidomEventListener listener = new MRGSDidomEventListener();

	/**
	 * True when no consent is required; otherwise agreement, advertising and personalized
	 * advertising must all be accepted.
	 */
	public static boolean getConsentStatus() {
		if (!MRGSDidomi.getInstance().isConsentRequired()) {
			return true;
		}

		if (!MRGSDidomi.getInstance().hasAcceptedAgreement() ||
				!MRGSDidomi.getInstance().hasAcceptedAdvertising() ||
				!MRGSDidomi.getInstance().hasAcceptedPersonalizedAdvertising()
		)	{
			return false;
		}

		return true;
	}


	/**
	 * Preferences are offered only where consent is required.
	 */
	public static boolean isAdsPreferencesEnabled() {
		return MRGSDidomi.getInstance().isConsentRequired();
	}


	/**
	 * The listeners are registered before setup so events fired during setup are not lost.
	 */
	public void onCreate(Context context, Activity activity, Runnable onReadyCallback, Runnable onConsentAcquired) {
		this.activity = activity;

		this.onReadyCallback = onReadyCallback;
		this.onConsentAcquired = onConsentAcquired;

		this.listener.onCreate(this);
		MRGSDidomi.getInstance().addEventListener(this.listener);
		MRGSDidomi.getInstance().setOnDidomiListener(this);

		MRGSDidomi.getInstance().setup(context, this.settings);
	}

	public void onReady() {
		if (this.onReadyCallback != null) {
			this.onReadyCallback.run();
		}
	}


	/**
	 * Continues straight away when consent is not required or agreement was already given;
	 * otherwise it shows the notice and waits for onReceiveConsentStatus.
	 */
	public void showNotice() {
		if (MRGSDidomi.getInstance().isConsentRequired())	{
			if (MRGSDidomi.getInstance().hasAcceptedAgreement()) {
				// onCreate must have been called first, or the callback is null here.
				this.onConsentAcquired.run();
			} else {
				MRGSDidomi.getInstance().showNotice(activity);
			}
		} else {
			this.onConsentAcquired.run();
		}
	}


	public static void showPreferences() {
		// Does nothing when no activity is current.
		Activity activity = MRGService.getInstance().getCurrentActivity();
		if (activity != null) {
			MRGSDidomi.getInstance().showPreferences(activity);
		}
	}


	@Override
	public void onReceiveConsentStatus() {
		Log("Consent acquired" + getConsentStatus());
		// Runs the callback whatever the resulting status is; callers read getConsentStatus
		// themselves.
		this.onConsentAcquired.run();
	}


	public static void Log(String message) {
		Log.d(tag, message);
	}
}
