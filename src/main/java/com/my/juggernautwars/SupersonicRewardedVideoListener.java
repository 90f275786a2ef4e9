/*
 * Receives rewarded-video events from the IronSource LevelPlay SDK and reports the outcome to
 * native code. In one ad cycle the reward flag is reset when the ad opens, set when the reward
 * callback arrives, and reported when the ad closes, so the native side learns whether the video
 * was watched only at close time. A show failure reports an error code and message instead. Both
 * kinds of report are routed through the MRGS thread helper before the native methods run.
 */
package com.my.juggernautwars;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.MRGServiceCpp;

public class SupersonicRewardedVideoListener implements LevelPlayRewardedVideoListener
{
	public static void runOnVideoAdEnded(final boolean success)
	{
		MRGServiceCpp.threadHelper.runOnNecessaryThread(new Runnable() {
			public void run() {
				onVideoAdEnded(success);
			}
		});
	}

	public static void runOnVideoAdError(final int errorCode, final String description)
	{
		MRGServiceCpp.threadHelper.runOnNecessaryThread(new Runnable() {
			public void run() {
				onVideoAdError(errorCode, description);
			}
		});
	}

	private static final String LOG_TAG = "EvoIronSource";
	/**
	 * Availability as last reported by the SDK; false until onAdAvailable fires.
	 */
	private boolean mVideoAvailable;
	private boolean mNeedReward = false;

	public boolean isVideoAvailable(final String placementName)
	{
		// A null or empty placement skips the cap check, so only the availability flag decides.
		return (mVideoAvailable && (placementName == null || placementName.equals("") || !IronSource.isRewardedVideoPlacementCapped(placementName)));
	}

	private native static void onVideoAdEnded(final boolean isVideoWatched);
	private native static void onVideoAdError(final int errorCode, final String description);

	@Override
	public void onAdOpened(final AdInfo adInfo)
	{
		Log.v(LOG_TAG, "onRewardedVideoAdOpened");
		mNeedReward = false;
	}

	@Override
	public void onAdClosed(final AdInfo adInfo)
	{
		Log.v(LOG_TAG, String.format("onRewardedVideoAdClosed. Need reward = %s", mNeedReward));
		// Reports whatever the flag holds at close; a reward callback that arrives after this
		// point is cleared by the next onAdOpened and never reported.
		runOnVideoAdEnded(mNeedReward);
	}

	@Override
	public void onAdAvailable(final AdInfo adInfo)
	{
		mVideoAvailable = true;
		Log.v(LOG_TAG, String.format("onVideoAvailabilityChanged(%s)", "true"));
	}

	@Override
	public void onAdUnavailable()
	{
		mVideoAvailable = false;
		Log.v(LOG_TAG, String.format("onVideoAvailabilityChanged(%s)", "false"));
	}

	@Override
	public void onAdRewarded(Placement placement, AdInfo adInfo)
	{
		Log.v(LOG_TAG, String.format("onRewardedVideoAdRewarded(%s)", placement));
		mNeedReward = true;
	}

	@Override
	public void onAdShowFailed(final IronSourceError error, final AdInfo adInfo)
	{
		Log.v(LOG_TAG, String.format("onRewardedVideoShowFail(%s)", error));
		mNeedReward = false;
		runOnVideoAdError(error.getErrorCode(), error.getErrorMessage());
	}

	@Override public void onAdClicked(Placement placement, AdInfo adInfo) {}
}
