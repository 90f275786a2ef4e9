/*
 * Converts a campaign to and from the map stored by ShowcaseStorage, keeping only two values.
 * Reading is lenient: a missing id gives no entity, and a missing or non-numeric recipient id
 * becomes 0.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.Campaign;

/**
 * The stored form of a shown campaign: its id and the id of the game it advertises, which is all
 * the new-content count compares.
 */
public final class CampaignEntity {

    private static final String J_ID = "id";
    private static final String J_RECIPIENT_ID = "recipient_id";

    private final String id;
    private final int recipientId;

    CampaignEntity(@NonNull String id, int recipientId) {
        this.id = id;
        this.recipientId = recipientId;
    }

    @NonNull
    static CampaignEntity from(@NonNull Campaign campaign) {
        return new CampaignEntity(campaign.getId(), campaign.getRecipientId());
    }

    /**
     * Null when the map has no id.
     */
    @Nullable
    static CampaignEntity fromMRGSMap(@Nullable MRGSMap map) {
        if (map == null || map.get(J_ID) == null) return null;
        Object recipientId = map.get(J_RECIPIENT_ID);
        // The id is taken with toString, so a numeric id is stored as text. intValue truncates a
        // decimal recipient id, for example 7.9 becomes 7.
        return new CampaignEntity(map.get(J_ID).toString(),
                recipientId instanceof Number ? ((Number) recipientId).intValue() : 0);
    }

    @NonNull
    MRGSMap toMRGSMap() {
        return new MRGSMap(J_ID, id).addObject(J_RECIPIENT_ID, recipientId);
    }

    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }
}
