/*
 * Converts a slider campaign between the server's map form and this object. fromMRGSMap checks the
 * required id and link and turns ids given as numbers into text. toMRGSMap writes the same keys
 * back, so a campaign read by fromMRGSMap reads back from its own map with the same fields.
 * fromCampaignEntity rebuilds a campaign from storage with only its two ids.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * One banner of the slider: the store link it opens, the game it advertises (recipient id) and its
 * image in a default and four sized variants (800, 1200, 1920 and 2400 pixels wide), each with the
 * MD5 hash of the file.
 */
public class Campaign {

    private static final String TAG = Campaign.class.getSimpleName();

    /**
     * Keys of the campaign map, used by both fromMRGSMap and toMRGSMap; renaming one changes both
     * the parsing and the written form.
     */
    static final String J_ID = "id";
    static final String J_RECIPIENT_ID = "recipient_id";
    static final String J_LINK = "link";
    static final String J_IMAGE = "creative_file";
    static final String J_IMAGE_HASH = "creative_file_hash";
    static final String J_IMAGE_800 = "creative_file_800";
    static final String J_IMAGE_HASH_800 = "creative_file_hash_800";
    static final String J_IMAGE_1200 = "creative_file_1200";
    static final String J_IMAGE_HASH_1200 = "creative_file_hash_1200";
    static final String J_IMAGE_1920 = "creative_file_1920";
    static final String J_IMAGE_HASH_1920 = "creative_file_hash_1920";
    static final String J_IMAGE_2400 = "creative_file_2400";
    static final String J_IMAGE_HASH_2400 = "creative_file_hash_2400";

    private String id;
    /**
     * Stays 0 when the map has no recipient id.
     */
    private int recipientId;
    private String link;
    private String imageUrl;
    private String imageHash;
    private String imageUrl800;
    private String imageFileHash800;
    private String imageUrl1200;
    private String imageFileHash1200;
    private String imageUrl1920;
    private String imageFileHash1920;
    private String imageUrl2400;
    private String imageFileHash2400;

    /**
     * Only the factory methods create campaigns, so one from fromMRGSMap always has a non-empty id
     * and link.
     */
    private Campaign() {
    }

    /**
     * Reads a campaign of the server's reply (or of toMRGSMap). Ids may come as text or number.
     * Returns null when the id or the link is missing, or the recipient id is not a number.
     */
    @Nullable
    public static Campaign fromMRGSMap(@Nullable MRGSMap map) {
        if (map == null) return null;
        try {
            Campaign campaign = new Campaign();
            campaign.id = text(map.get(J_ID));
            campaign.link = text(map.get(J_LINK));
            // Checked first, so an incomplete campaign goes no further; example: a map with id 7
            // and no link gives null.
            if (MRGSStringUtils.isEmpty(campaign.id) || MRGSStringUtils.isEmpty(campaign.link)) {
                MRGSLog.vp(TAG + " campaign without id or link skipped: " + map);
                return null;
            }

            Object recipientId = map.get(J_RECIPIENT_ID);
            // Example: the number 42.7 gives 42 through intValue, and the text " 42 " gives 42
            // after trim; the text "42.0" or "abc" throws, and the campaign is dropped.
            if (recipientId instanceof Number) {
                campaign.recipientId = ((Number) recipientId).intValue();
            } else if (recipientId != null) {
                campaign.recipientId = Integer.parseInt(recipientId.toString().trim());
            }

            // Image URLs and hashes are optional; each stays null when its key is missing.
            campaign.imageUrl = text(map.get(J_IMAGE));
            campaign.imageHash = text(map.get(J_IMAGE_HASH));
            campaign.imageUrl800 = text(map.get(J_IMAGE_800));
            campaign.imageFileHash800 = text(map.get(J_IMAGE_HASH_800));
            campaign.imageUrl1200 = text(map.get(J_IMAGE_1200));
            campaign.imageFileHash1200 = text(map.get(J_IMAGE_HASH_1200));
            campaign.imageUrl1920 = text(map.get(J_IMAGE_1920));
            campaign.imageFileHash1920 = text(map.get(J_IMAGE_HASH_1920));
            campaign.imageUrl2400 = text(map.get(J_IMAGE_2400));
            campaign.imageFileHash2400 = text(map.get(J_IMAGE_HASH_2400));
            return campaign;
        } catch (NumberFormatException e) {
            MRGSLog.error(TAG + " campaign with a broken recipient id skipped: " + map);
            return null;
        }
    }

    /**
     * A stored campaign keeps only its id and recipient id, enough to tell which campaigns were
     * already shown.
     */
    @NonNull
    public static Campaign fromCampaignEntity(@NonNull CampaignEntity entity) {
        // Link and all image fields stay null, so toMRGSMap of such a campaign writes only the id,
        // the recipient id and a null link.
        Campaign campaign = new Campaign();
        campaign.id = entity.getId();
        campaign.recipientId = entity.getRecipientId();
        return campaign;
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        // Id, recipient id and link are always written, even when null; image fields are written
        // only when set.
        MRGSMap map = new MRGSMap();
        map.put(J_ID, id);
        map.put(J_RECIPIENT_ID, recipientId);
        map.put(J_LINK, link);
        putIfSet(map, J_IMAGE, imageUrl);
        putIfSet(map, J_IMAGE_HASH, imageHash);
        putIfSet(map, J_IMAGE_800, imageUrl800);
        putIfSet(map, J_IMAGE_HASH_800, imageFileHash800);
        putIfSet(map, J_IMAGE_1200, imageUrl1200);
        putIfSet(map, J_IMAGE_HASH_1200, imageFileHash1200);
        putIfSet(map, J_IMAGE_1920, imageUrl1920);
        putIfSet(map, J_IMAGE_HASH_1920, imageFileHash1920);
        putIfSet(map, J_IMAGE_2400, imageUrl2400);
        putIfSet(map, J_IMAGE_HASH_2400, imageFileHash2400);
        return map;
    }

    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageHash() {
        return imageHash;
    }

    public String getImageUrl800() {
        return imageUrl800;
    }

    public String getImageFileHash800() {
        return imageFileHash800;
    }

    public String getImageUrl1200() {
        return imageUrl1200;
    }

    public String getImageFileHash1200() {
        return imageFileHash1200;
    }

    public String getImageUrl1920() {
        return imageUrl1920;
    }

    public String getImageFileHash1920() {
        return imageFileHash1920;
    }

    public String getImageUrl2400() {
        return imageUrl2400;
    }

    public String getImageFileHash2400() {
        return imageFileHash2400;
    }

    /**
     * Numbers become their decimal text; null stays null.
     */
    @Nullable
    private static String text(@Nullable Object value) {
        // Example: a Double 12345.0 becomes "12345" rather than "12345.0", while 1.5 stays "1.5";
        // an Integer or a String goes through toString.
        if (value == null) return null;
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number)) {
                return String.valueOf((long) number);
            }
        }
        return value.toString();
    }

    private static void putIfSet(MRGSMap map, String key, String value) {
        // Leaves the key absent for a null value.
        if (value != null) {
            map.put(key, value);
        }
    }
}
