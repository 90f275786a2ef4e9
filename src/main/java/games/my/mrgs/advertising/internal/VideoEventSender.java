/*
 * Follows one video ad through its playback with a few boolean flags, so each tracked event fires
 * at most once per instance. The started flag guards the impression and start links, completed
 * guards the completion links, errorSent guards the error link and also keeps a later end from
 * counting as a completion, and showSent guards the server report. The player may call the methods
 * in any order and more than once. Every tracking link goes through AdTrackingLinkManager with the
 * application context taken from the given context.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;

/**
 * The events of a shown video campaign. The first start of the video counts as the impression
 * and calls the impression and start tracking links; mute, completion, clicks on the video and on
 * the companion image call their tracking links; a playback error calls the error link. The show
 * is reported to the SDK's server once (AdvertisingCompleteRequest through the transfer manager),
 * with the video's position, and the campaign goes into the shown history.
 */
public class VideoEventSender {

    /**
     * The error code put into the error link: the video file could not be played.
     */
    static final String PLAYBACK_ERROR_CODE = "405";
    /**
     * Macro replaced by PLAYBACK_ERROR_CODE in the error link; a link without the macro is sent
     * unchanged.
     */
    private static final String ERROR_CODE_MACRO = "[ERRORCODE]";

    private final MRGSAdvertisingCampaign campaign;
    private final String payload;
    /**
     * Set by the first onStartVideo and never cleared, so the impression is tracked once per
     * instance.
     */
    private boolean started;
    /**
     * Used only for the resume log; cleared by every start and by completion.
     */
    private boolean paused;
    private boolean completed;
    /**
     * Once set, onVideoCompleted no longer counts the video as completed.
     */
    private boolean errorSent;
    private boolean showSent;

    public VideoEventSender(MRGSAdvertisingCampaign campaign, String payload) {
        this.campaign = campaign;
        this.payload = payload;
    }

    /**
     * The video starts or resumes; only the first start is tracked.
     */
    public void onStartVideo(Context context) {
        // A later start, e.g. after onPauseVideo, only clears the pause; no link is called again.
        if (started) {
            if (paused) {
                MRGSLog.vp("MRGSAdvertising video of campaign " + campaign.getId() + " resumed");
            }
            paused = false;
            return;
        }
        started = true;
        paused = false;
        final Context appContext = CommonEventSender.appContext(context);
        AdTrackingLinkManager.INSTANCE.track(appContext, campaign.getImpressionLinks());
        AdTrackingLinkManager.INSTANCE.track(appContext, campaign.getStartTrackingLinks());
    }

    /**
     * The video stops while the ad is hidden; the next start is a resume and is not tracked again.
     */
    public void onPauseVideo() {
        // Before the first start, or after completion, a pause has nothing to resume and is
        // ignored.
        if (started && !completed) {
            paused = true;
            MRGSLog.vp("MRGSAdvertising video of campaign " + campaign.getId() + " paused");
        }
    }

    /**
     * Clicks have no once-only flag: every click calls the click links again.
     */
    public void onClickVideo(Context context) {
        MRGSLog.vp("MRGSAdvertising click on the video of campaign " + campaign.getId());
        AdTrackingLinkManager.INSTANCE.track(CommonEventSender.appContext(context), campaign.getClickTrackingLinks());
    }

    /**
     * A click on the image shown after the video (the companion banner).
     */
    public void onClickBanner(Context context) {
        MRGSLog.vp("MRGSAdvertising click on the banner of campaign " + campaign.getId());
        AdTrackingLinkManager.INSTANCE.track(CommonEventSender.appContext(context), campaign.getCompanionClickTrackingLinks());
    }

    /**
     * Not deduplicated: each mute calls the mute links again.
     */
    public void onMuteVideo(Context context) {
        AdTrackingLinkManager.INSTANCE.track(CommonEventSender.appContext(context), campaign.geMuteTrackingLinks());
    }

    /**
     * The video played to its end; tracked once. The player also ends a video it failed to play,
     * which is not a completion.
     */
    public void onVideoCompleted(Context context) {
        if (completed) {
            return;
        }
        // completed stays false here, so a later onShowCompleted with byTimer false reports the
        // show as skipped.
        if (errorSent) {
            MRGSLog.vp("MRGSAdvertising video of campaign " + campaign.getId() + " ended after an error");
            return;
        }
        completed = true;
        paused = false;
        AdTrackingLinkManager.INSTANCE.track(CommonEventSender.appContext(context), campaign.getCompleteTrackingLinks());
    }

    /**
     * The video could not be played; the campaign's error link is called once, with its
     * [ERRORCODE] macro filled in.
     */
    public void onVideoError(Context context, String cause) {
        MRGSLog.error("MRGSAdvertising video of campaign " + campaign.getId() + " failed: " + cause);
        if (errorSent) {
            return;
        }
        errorSent = true;
        final String errorLink = campaign.getErrorLink();
        if (MRGSStringUtils.isNotEmpty(errorLink)) {
            AdTrackingLinkManager.INSTANCE.track(CommonEventSender.appContext(context),
                    Collections.singletonList(errorLink.replace(ERROR_CODE_MACRO, PLAYBACK_ERROR_CODE)));
        }
    }

    /**
     * Reports the show once. A show counted by the show timer is never skipped; one counted when
     * the ad closes is skipped unless the video played to its end.
     *
     * @param videoPositionSeconds where the video is, in seconds
     * @param byTimer              true when the campaign's show time was reached while playing
     */
    public void onShowCompleted(Context context, long videoPositionSeconds, boolean byTimer) {
        // Only the first call reports. Later calls, e.g. the close that follows a report made by
        // the timer, are dropped.
        if (showSent) {
            return;
        }
        showSent = true;
        // Worked cases: closed mid-video (byTimer false, completed false) gives skipped true;
        // closed after onVideoCompleted gives false; byTimer true gives false in every case.
        final boolean skipped = !byTimer && !completed;
        CommonEventSender.sendCompleteRequest(CommonEventSender.appContext(context), campaign, payload,
                skipped, videoPositionSeconds);
    }
}
