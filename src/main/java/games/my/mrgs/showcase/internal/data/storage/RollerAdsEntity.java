/*
 * Converts a slider and its campaigns to and from the stored map and combines two versions of the
 * same slider. Parsing skips anything unreadable instead of failing the whole slider.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.RollerAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored form of a shown slider: its id and the campaigns shown in it, in the order first
 * shown.
 */
public final class RollerAdsEntity {

    private static final String J_ID = "id";
    private static final String J_CAMPAIGNS = "campaigns";

    private final String id;
    private final List<CampaignEntity> campaigns;

    private RollerAdsEntity(@NonNull String id, @NonNull List<CampaignEntity> campaigns) {
        this.id = id;
        this.campaigns = campaigns;
    }

    @NonNull
    static RollerAdsEntity from(@NonNull RollerAds rollerAds) {
        List<CampaignEntity> campaigns = new ArrayList<>();
        for (Campaign campaign : rollerAds.getCampaigns()) {
            campaigns.add(CampaignEntity.from(campaign));
        }
        return new RollerAdsEntity(rollerAds.getId(), campaigns);
    }

    /**
     * The same slider with the campaigns of both; a campaign shown once stays in the entity when a
     * later version of the slider no longer has it.
     */
    @NonNull
    RollerAdsEntity merge(@NonNull RollerAdsEntity other) {
        // LinkedHashMap keeps a key's first position when put again. Example: this [A, B] merged
        // with other [B', C] gives [A, B', C]: B keeps its place but takes the newer entry's
        // values.
        Map<String, CampaignEntity> merged = new LinkedHashMap<>();
        for (CampaignEntity campaign : campaigns) {
            merged.put(campaign.getId(), campaign);
        }
        for (CampaignEntity campaign : other.campaigns) {
            merged.put(campaign.getId(), campaign);
        }
        // The id of this entity is kept; the other entity's id is not checked.
        return new RollerAdsEntity(id, new ArrayList<>(merged.values()));
    }

    /**
     * Null when the map has no id; campaigns that cannot be read are left out.
     */
    @Nullable
    static RollerAdsEntity fromMRGSMap(@Nullable MRGSMap map) {
        if (map == null || map.get(J_ID) == null) return null;
        List<CampaignEntity> campaigns = new ArrayList<>();
        Object list = map.get(J_CAMPAIGNS);
        if (list instanceof MRGSList) {
            for (Object item : (MRGSList) list) {
                // Items that are not maps, or that are maps without an id, are left out.
                CampaignEntity campaign = item instanceof MRGSMap ? CampaignEntity.fromMRGSMap((MRGSMap) item) : null;
                if (campaign != null) {
                    campaigns.add(campaign);
                }
            }
        }
        return new RollerAdsEntity(map.get(J_ID).toString(), campaigns);
    }

    @NonNull
    MRGSMap toMRGSMap() {
        // The list is sized to the campaign count up front.
        MRGSList list = new MRGSList(campaigns.size());
        for (CampaignEntity campaign : campaigns) {
            list.add(campaign.toMRGSMap());
        }
        return new MRGSMap(J_ID, id).addObject(J_CAMPAIGNS, list);
    }

    public String getId() {
        return id;
    }

    public List<CampaignEntity> getCampaigns() {
        // A read-only view over the entity's own list, not a copy.
        return Collections.unmodifiableList(campaigns);
    }
}
