/*
 * Drives the showcase screen. It registers with the showcase singleton as a load delegate, turns a
 * loaded roller of campaigns into a carousel adapter for the view, and reports impressions, clicks
 * and closing. Impressions go out once per carousel position, through one events object per
 * campaign id. The view reference is dropped on detach, so every later view call is null-guarded.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.AdevertisingShowRollerRequest;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShowcasePresenter implements Contract.Presenter,
        ClickableRecyclerAdapter.OnItemClickListener,
        MRGSShowcaseImpl.LoadDelegate {
    private static final String TAG = "ShowcasePresenter";

    private Contract.View view;
    private final MRGSShowcaseImpl showcase;
    private RollerAds rollerAds;
    /**
     * Set on each resume and cleared by the first accepted click, so a double tap opens only one
     * store link.
     */
    private boolean bannerClickEnabled;
    private CampaignAdapter adapter;
    private boolean isCloseSent = false;
    /**
     * Positions whose slider impression was already sent; keyed by position, not campaign id.
     */
    private final SparseBooleanArray showed = new SparseBooleanArray();
    private final HashMap<String, AdsEvents> adsEvents = new HashMap<>();

    private ShowcasePresenter(@NonNull Contract.View view,
                              @NonNull MRGSShowcaseImpl showcase) {
        this.view = view;
        this.showcase = showcase;

        // Handing itself to the view here is how the fragment gets its presenter.
        view.setPresenter(this);
    }

    public static Contract.Presenter newInstance(@NonNull Contract.View view,
                                                 @NonNull MRGSShowcaseImpl showcase) {
        return new ShowcasePresenter(view, showcase);
    }

    @Override
    public ShowcaseConfig getShowCaseConfig() {
        return showcase.getConfig();
    }

    @Override
    public Bitmap getTitleBitmap() {
        return showcase.getTitleBitmap();
    }

    @Override
    public void loadContent() {
        // Registered before loading so that results reach onAdvertisingLoaded or
        // onAdvertisingLoadingError; onDetach unregisters it.
        showcase.addLoadDelegate(this);
        showcase.loadContent(true);
    }

    @Override
    public void onStart() {
        if (adapter != null) {
            adapter.onStart();
        }
    }

    @Override
    public void onResume() {
        bannerClickEnabled = true;
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            adapter.onStop();
        }
    }

    @Override
    public void onDetach() {
        view = null;
        // Clearing view turns later view calls here into no-ops.
        showcase.removeLoadDelegate(this);
    }

    @Override
    public void onClose() {
        // Close can come from the close button, back press, dialogs and view teardown, so the flag
        // keeps the broadcast and dismiss to the first call.
        if (!isCloseSent) {
            isCloseSent = true;
            final Intent intent = new Intent("games.my.mrgs.showcase.action.SHOW_COMPLETED");
            LocalBroadcastManager.getInstance(MRGService.getAppContext()).sendBroadcast(intent);
            if (view != null) {
                view.dismiss();
            }
        }
    }

    @NonNull
    private AdsEvents getAdsEvent(@NonNull Campaign campaign) {
        // Creates one events object per campaign id on first use and reuses it afterwards.
        AdsEvents adsEvent = adsEvents.get(campaign.getId());
        if (adsEvent == null) {
            adsEvent = new AdsEvents(campaign);
            adsEvents.put(campaign.getId(), adsEvent);
        }
        return adsEvent;
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    private void onShowSliderAtPosition(int position) {
        if (this.rollerAds == null) return;

        final List<Campaign> campaigns = this.rollerAds.getCampaigns();
        // Sends an impression only on the first visit to a position inside the campaign list; for
        // example, snapping back to position 2 sends nothing.
        if (!showed.get(position, false) && position < campaigns.size()) {
            showed.put(position, true);
            Context context = MRGService.getAppContext();
            getAdsEvent(campaigns.get(position)).sendShowCampaignInSliderEvent(context, this.rollerAds.getId());
        }
    }

    @Override
    public void onItemClick(@NonNull View v, int position) {
        if (rollerAds != null && bannerClickEnabled) {
            bannerClickEnabled = false;
            openStoreLink(rollerAds.getCampaigns().get(position));
        }
    }

    private void openStoreLink(@NonNull Campaign campaign) {
        try {
            MRGSLog.vp(TAG + " openStoreLink: " + campaign.getLink());

            Context context = MRGService.getAppContext();
            // The click event is sent before the start attempt, so it counts even when no app
            // handles the link.
            getAdsEvent(campaign).sendAdvertisingClicked(context);

            // Opening from the application context needs NEW_TASK; if no activity matches, the
            // error is logged and reported.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            MRGSLog.vp(TAG + " openStoreLink error: browser not found");
            AdsMetrics.linkCheckingError(campaign.getId());
        }
    }

    @Override
    public void onAdvertisingLoaded(@NonNull RollerAds rollerAds) {
        // An empty roller shows the no-ads dialog and leaves rollerAds and adapter unset.
        if (rollerAds.getCampaignsSize() == 0) {
            if (view != null) {
                view.onNoAds();
            }
            return;
        }

        this.rollerAds = rollerAds;

        final File cacheDir = AdsImageUtils.getCacheDir(MRGService.getAppContext());
        DataSource dataSource = new DataSource(this.rollerAds, cacheDir);

        adapter = new CampaignAdapter(MRGService.getAppContext(), dataSource, showcase.isDebugModeEnabled());
        adapter.setItemClickListener(this);

        // The roller show is recorded first, then the impression for position 0, which is on
        // screen without any snap, and then the adapter is handed to the view.
        sendSliderShowAction(this.rollerAds.getId());

        onShowSliderAtPosition(0);

        if (view != null) {
            view.showContent(adapter);
        }
    }

    private void sendSliderShowAction(@NonNull String id) {
        MRGSLog.function();

        HistoryManager.getInstance().saveRoller(id);

        MRGSTransferManager.addToSendingBuffer(AdevertisingShowRollerRequest.createRequest(id));
    }

    @Override
    public void onAdvertisingLoadingError() {
        MRGSLog.vp(TAG + " onAdvertisingLoadingError, close showcase.");

        if (view != null) {
            view.onLoadFailedAds();
        }
    }
}
