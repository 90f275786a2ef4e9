/*
 * Holds a slider's id, click and skip times in seconds, and its campaign list. It is built from an
 * MRGSMap or a storage entity and written back with toMRGSMap. getCampaigns hands out copies,
 * while removeCampaign changes the internal list; DataSource uses the latter to drop failed
 * campaigns.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RollerAds {

    private static final String TAG = RollerAds.class.getSimpleName();

    private static final String J_ID = "id";
    private static final String J_CLICK_TIME = "click_time";
    private static final String J_SKIP_TIME = "skip_time";
    private static final String J_CAMPAIGNS = "campaigns";

    private String id = "";

    private int clickTimeSeconds = 0;
    private int skipTimeSeconds = 0;

    /**
     * Replaced by a mutable ArrayList whenever a campaigns list is read from a map or an entity.
     */
    private List<Campaign> campaigns = Collections.emptyList();

    /**
     * A null map yields an instance with all defaults. Times arrive as strings and go through
     * Integer.parseInt, which throws on non-numeric text. Campaigns for which fromMRGSMap returns
     * null are skipped. id may end up null, and getId covers that case.
     */
    public static RollerAds fromMRGSMap(MRGSMap map) {
        RollerAds slider = new RollerAds();
        if (map != null) {

            slider.id = (String) map.get(J_ID);

            String clickTime = (String) map.get(J_CLICK_TIME);
            String skipTime = (String) map.get(J_SKIP_TIME);

            if (MRGSStringUtils.isNotEmpty(clickTime)) {
                slider.clickTimeSeconds = Integer.parseInt(clickTime);
            }

            if (MRGSStringUtils.isNotEmpty(skipTime)) {
                slider.skipTimeSeconds = Integer.parseInt(skipTime);
            }

            MRGSList jCampaigns = (MRGSList) map.get(J_CAMPAIGNS);
            StringBuilder builder = new StringBuilder();
            if (jCampaigns != null) {
                slider.campaigns = new ArrayList<>(jCampaigns.size());
                for (Object jCampaign : jCampaigns) {
                    Campaign campaign = Campaign.fromMRGSMap((MRGSMap) jCampaign);
                    if (campaign != null) {
                        builder.append(campaign.getId()).append(", ");
                        slider.campaigns.add(campaign);
                    }
                }
            }
            MRGSLog.vp(TAG + " campaigns: " + builder);
        }
        return slider;
    }

    /**
     * Every entity campaign is converted. Click and skip times are not read from the entity and
     * stay 0.
     */
    public static RollerAds fromRollerAdsEntity(RollerAdsEntity sliderEntity) {
        RollerAds slider = new RollerAds();
        slider.id = sliderEntity.getId();
        List<CampaignEntity> entityCampaigns = sliderEntity.getCampaigns();
        slider.campaigns = new ArrayList<>(entityCampaigns.size());
        for (CampaignEntity entityCampaign : entityCampaigns) {
            slider.campaigns.add(Campaign.fromCampaignEntity(entityCampaign));
        }
        return slider;
    }

    public String getId() {
        return id != null ? id : "";
    }

    /**
     * A snapshot copy, so later removals do not change lists already handed out.
     */
    public List<Campaign> getCampaigns() {
        return new ArrayList<>(campaigns);
    }

    public Campaign removeCampaign(int position) {
        return campaigns.remove(position);
    }

    public int getCampaignsSize() {
        return campaigns.size();
    }

    public int getClickInSeconds() {
        return clickTimeSeconds;
    }

    public int getSkipSeconds() {
        return skipTimeSeconds;
    }

    /**
     * Times are written as strings, matching what fromMRGSMap parses. The campaigns key is omitted
     * when the list is empty, and reading that map back gives an empty list.
     */
    @NonNull
    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        if (id != null) {
            map.put(J_ID, id);
        }
        map.put(J_CLICK_TIME, String.valueOf(clickTimeSeconds));
        map.put(J_SKIP_TIME, String.valueOf(skipTimeSeconds));
        if (campaigns.size() > 0) {
            MRGSList outCampaigns = new MRGSList(campaigns.size());
            for (Campaign campaign : campaigns) {
                outCampaigns.add(campaign.toMRGSMap());
            }
            map.put(J_CAMPAIGNS, outCampaigns);
        }
        return map;
    }


}
