/*
 * Converts one advertising campaign between its map form and a typed object, and back again.
 * fromMRGSMap reads every known key, accepts several value types for the numeric and id fields,
 * and drops values of unexpected types. It then derives the content type from which creative URLs
 * survived. toMRGSMap writes the map back in a form that fromMRGSMap accepts again. Some fields it
 * writes always, and others only when they carry a value, so unset fields read back as their
 * defaults. Getters hand out copies of the link lists, so the campaign's own lists change only
 * during decoding.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances get their data from fromMRGSMap, apart from the public resolution setters. The six
 * link lists are final and never null; they are filled only while decoding.
 */
public class MRGSAdvertisingCampaign {

    /**
     * Keys used by both fromMRGSMap and toMRGSMap, so both directions stay on the same names. The
     * remaining keys appear as inline literals in both methods.
     */
    private static final String J_CLICK_TRACKING_LINKS = "clickTrackingLinks";
    private static final String J_START_TRACKING_LINKS = "startTrackingLinks";
    private static final String J_COMPLETE_TRACKING_LINKS = "completeTrackingLinks";
    private static final String J_IMPRESSION_LINKS = "impressionLinks";
    private static final String J_MUTE_TRACKING_LINKS = "muteTrackingLinks";
    private static final String J_AD_PRICE = "adPrice";
    private static final String J_SERVER_PAYLOAD = "serverPayload";
    private static final String J_BID_ID = "bidId";
    private static final String J_ERROR_LINK = "errorLink";
    private static final String J_COMPANION_CLICK_THROUGH = "companionClickThrough";
    private static final String J_COMPANION_CLICK_TRACKING_LINKS = "companionClickTrackingLinks";
    private static final String J_DISABLE_HASH_CHECK = "disableHashCheck";
    private String _id;
    private String subId;
    private String bidId;
    private String _link;
    /**
     * Set only at the end of fromMRGSMap from the surviving video and playable URLs, and never
     * written by toMRGSMap. It stays null on an instance made with the plain constructor.
     */
    private ContentType _type;
    /**
     * Both default to 0. toMRGSMap skips values of 0 or less, which then read back as 0.
     */
    private int _skipSeconds;
    private int _clickInSeconds;
    private String _videoUrl;
    private String _playableUrl;
    private String _imageFileHash;
    private String _imageUrl;
    private String _imageUrl800;
    private String _imageFileHash800;
    private String _imageUrl1200;
    private String _imageFileHash1200;
    private String _imageUrl1920;
    private String _imageFileHash1920;
    private String _imageUrl2400;
    private String _imageFileHash2400;
    private String _videoFileHash;
    private String _playableHash;
    /**
     * Written back only when above 0, so an absent send_time round-trips as 0.
     */
    private double _sendTime;
    private final List<String> impressionLinks = new ArrayList<>();
    private final List<String> startTrackingLinks = new ArrayList<>();
    private final List<String> completeTrackingLinks = new ArrayList<>();
    private final List<String> clickTrackingLinks = new ArrayList<>();
    private final List<String> companionClickTrackingLinks = new ArrayList<>();
    private final List<String> muteTrackingLinks = new ArrayList<>();

    /**
     * Boxed so that null can mean no price was given; toMRGSMap omits the key in that case.
     */
    private Double price;
    private String serverPayload;
    private String errorLink;
    private String companionClickThrough;
    /**
     * Defaults to false, so hash checks stay on unless the map turns them off. toMRGSMap writes
     * this value on every call.
     */
    private boolean isCheckHashDisabled = false;

    public enum ContentType {
        VIDEO, STATIC, PLAYABLE
    }

    /**
     * Any Throwable during decoding is logged and turns the whole result into null, so callers
     * must check for null and never get a half-filled campaign. Fields whose values have an
     * unexpected type are mostly left at their defaults instead.
     */
    public static MRGSAdvertisingCampaign fromMRGSMap(final MRGSMap m) {
        try {

            final MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign();
            campaign._id = (String) m.get("id");

            // Accepts a String or an Integer, so 42 becomes "42". Any other type, or a null value,
            // leaves subId null.
            if(m.containsKey("sub_id"))
            {
                Object sub_id = m.get("sub_id");
                if(sub_id instanceof String)
                {
                    campaign.subId = (String) sub_id;
                }
                else if(sub_id instanceof Integer)
                {
                    campaign.subId = String.valueOf(sub_id);
                }
            }

            // Same rule as sub_id: a String is kept and an Integer is turned into its decimal
            // text.
            if(m.containsKey(J_BID_ID)) {
                Object bid_id = m.get(J_BID_ID);
                if(bid_id instanceof String)
                {
                    campaign.bidId = (String) bid_id;
                }
                else if(bid_id instanceof Integer)
                {
                    campaign.bidId = String.valueOf(bid_id);
                }
            }

            // Read without a containsKey check, unlike the resolution variants below.
            campaign._imageUrl = (String) m.get("creative_file");
            campaign._imageFileHash = (String) m.get("creative_file_hash");

            // Each resolution's URL and hash are read on their own. toMRGSMap writes a resolution
            // back only when both are set, so a URL without its hash is lost on a round trip.
            if(m.containsKey("creative_file_800"))
            {
                campaign.setImageUrl800((String) m.get("creative_file_800"));
            }
            if(m.containsKey("creative_file_hash_800"))
            {
                campaign.setImageFileHash800((String) m.get("creative_file_hash_800"));
            }

            if(m.containsKey("creative_file_1200"))
            {
                campaign.setImageUrl1200((String) m.get("creative_file_1200"));
            }
            if(m.containsKey("creative_file_hash_1200"))
            {
                campaign.setImageFileHash1200((String) m.get("creative_file_hash_1200"));
            }

            if(m.containsKey("creative_file_1920"))
            {
                campaign.setImageUrl1920((String) m.get("creative_file_1920"));
            }
            if(m.containsKey("creative_file_hash_1920"))
            {
                campaign.setImageFileHash1920((String) m.get("creative_file_hash_1920"));
            }

            if(m.containsKey("creative_file_2400"))
            {
                campaign.setImageUrl2400((String) m.get("creative_file_2400"));
            }
            if(m.containsKey("creative_file_hash_2400"))
            {
                campaign.setImageFileHash2400((String) m.get("creative_file_hash_2400"));
            }

            // An empty video URL is turned into null so that the type derivation below does not
            // pick VIDEO. The hash is kept even then.
            if (m.containsKey("creative_video_file")) {
                campaign._videoUrl = (String) m.get("creative_video_file");
                campaign._videoFileHash = (String) m.get("creative_video_file_hash");
                if (campaign.getVideoUrl().isEmpty()) {
                    campaign._videoUrl = null;
                }
            }

            // Same normalisation as for video: an empty playable URL counts as no playable when
            // the type is chosen.
            if (m.containsKey("creative_html5_file")) {
                campaign._playableUrl = (String) m.get("creative_html5_file");
                campaign._playableHash = (String) m.get("creative_html5_file_hash");
                if (campaign.getPlayableUrl().isEmpty()) {
                    campaign._playableUrl = null;
                }
            }

            if (m.containsKey("send_time")) {
                // The stored value must be a Double for this cast to pass.
                campaign._sendTime = (Double) m.get("send_time", 0d);
            }

            campaign._link = (String) m.get("link");


            // A Number is truncated, so 7.9 becomes 7, and a String is parsed, so "5" becomes 5.
            // An unparsable string throws NumberFormatException, which reaches the outer catch, so
            // the whole campaign decodes to null.
            if (m.containsKey("skip_time")) {
                final Object object = m.get("skip_time");
                if (object instanceof Number) {
                    campaign._skipSeconds = ((Number) object).intValue();
                }

                if (object instanceof String) {
                    campaign._skipSeconds = Integer.parseInt((String) object);
                }
            }

            // A Number is truncated as for skip_time. Any other non-null value is cast to String
            // and parsed, and a null value leaves 0.
            if (m.containsKey("click_time")) {
                final Object object = m.get("click_time");
                if (object instanceof Number) {
                    campaign._clickInSeconds = ((Number) object).intValue();
                } else if (object != null) {
                    campaign._clickInSeconds = Integer.parseInt((String) object);
                }
            }

            // Accepts a Number or a numeric String, so "0.25" becomes 0.25. Other types leave
            // price null.
            if (m.containsKey(J_AD_PRICE)) {
                final Object object = m.get(J_AD_PRICE, null);
                if (object instanceof Number) {
                    campaign.price = ((Number) object).doubleValue();
                }

                if (object instanceof String) {
                    campaign.price = Double.parseDouble((String) object);
                }
            }

            if (m.containsKey(J_SERVER_PAYLOAD)) {
                campaign.serverPayload = (String) m.get(J_SERVER_PAYLOAD, null);
            }

            // The inner try means a value of the wrong type leaves errorLink null instead of
            // failing the whole decode.
            if (m.containsKey(J_ERROR_LINK)) {
                try {
                    campaign.errorLink = (String) m.get(J_ERROR_LINK, null);
                } catch (Exception ignored) {
                }
            }

            if (m.containsKey(J_COMPANION_CLICK_THROUGH)) {
                try {
                    campaign.companionClickThrough = (String) m.get(J_COMPANION_CLICK_THROUGH, null);
                } catch (Exception ignored) {
                }
            }

            // Both the list cast and each element cast are guarded. A non-String element is
            // skipped on its own, and a value that is not a list leaves the companion list empty.
            if (m.containsKey(J_COMPANION_CLICK_TRACKING_LINKS)) {
                try
                {
                    MRGSList companionClickTrackingLinks = (MRGSList) m.get(J_COMPANION_CLICK_TRACKING_LINKS, null);
                    if (companionClickTrackingLinks != null)
                    {
                        for (Object o : companionClickTrackingLinks)
                        {
                            try {
                                campaign.companionClickTrackingLinks.add((String) o);
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Non-String elements are filtered out by instanceof. The cast of the value itself is
            // not guarded, so a non-list value ends in the outer catch and a null result.
            if (m.containsKey(J_IMPRESSION_LINKS)) {
                final MRGSList impressionLinks = (MRGSList) m.get(J_IMPRESSION_LINKS);
                if (impressionLinks != null) {
                    for (int i = 0; i < impressionLinks.size(); i++) {
                        final Object link = impressionLinks.get(i);
                        if (link instanceof String) {
                            campaign.impressionLinks.add((String) link);
                        }
                    }
                }
            }

            if (m.containsKey(J_START_TRACKING_LINKS)) {
                final MRGSList startTrackingLinks = (MRGSList) m.get(J_START_TRACKING_LINKS);
                if (startTrackingLinks != null) {
                    for (int i = 0; i < startTrackingLinks.size(); i++) {
                        final Object link = startTrackingLinks.get(i);
                        if (link instanceof String) {
                            campaign.startTrackingLinks.add((String) link);
                        }
                    }
                }
            }

            if (m.containsKey(J_CLICK_TRACKING_LINKS)) {
                final MRGSList clickTrackingLinks = (MRGSList) m.get(J_CLICK_TRACKING_LINKS);
                if (clickTrackingLinks != null) {
                    for (int i = 0; i < clickTrackingLinks.size(); i++) {
                        final Object link = clickTrackingLinks.get(i);
                        if (link instanceof String) {
                            campaign.clickTrackingLinks.add((String) link);
                        }
                    }
                }
            }

            if (m.containsKey(J_COMPLETE_TRACKING_LINKS)) {
                final MRGSList completeTrackingLinks = (MRGSList) m.get(J_COMPLETE_TRACKING_LINKS);
                if (completeTrackingLinks != null) {
                    for (int i = 0; i < completeTrackingLinks.size(); i++) {
                        final Object link = completeTrackingLinks.get(i);
                        if (link instanceof String) {
                            campaign.completeTrackingLinks.add((String) link);
                        }
                    }
                }
            }

            if (m.containsKey(J_MUTE_TRACKING_LINKS)) {
                final MRGSList muteTrackingLinks = (MRGSList) m.get(J_MUTE_TRACKING_LINKS);
                if (muteTrackingLinks != null) {
                    for (int i = 0; i < muteTrackingLinks.size(); i++) {
                        final Object link = muteTrackingLinks.get(i);
                        if (link instanceof String) {
                            campaign.muteTrackingLinks.add((String) link);
                        }
                    }
                }
            }

            // A Boolean is used as it is and an Integer means true when nonzero, so 1 gives true
            // and 0 gives false. Other types leave hash checks enabled.
            if (m.containsKey(J_DISABLE_HASH_CHECK)) {
                Object hashCheckObj = m.get(J_DISABLE_HASH_CHECK);
                if (hashCheckObj instanceof Boolean) {
                    campaign.isCheckHashDisabled = (Boolean) hashCheckObj;
                } else if (hashCheckObj instanceof Integer) {
                    campaign.isCheckHashDisabled = ((Integer) hashCheckObj != 0);
                }
            }

            // Video wins over playable, and playable wins over static. Example: an empty
            // creative_video_file (already nulled above) together with a non-empty
            // creative_html5_file gives PLAYABLE, and neither URL gives STATIC.
            ContentType type = (campaign.getPlayableUrl() != null) ? ContentType.PLAYABLE : ContentType.STATIC;
            campaign._type = (campaign.getVideoUrl() != null) ? ContentType.VIDEO : type;

            return campaign;
        } catch (final Throwable throwable) {
            MRGSLog.error("MRGSAdvertising error decoding campaign", throwable);
        }
        return null;
    }

    /**
     * The output uses the same keys and value shapes that fromMRGSMap reads, so a campaign
     * survives a round trip apart from fields dropped by the rules below.
     */
    public MRGSMap toMRGSMap() {
        final MRGSMap map = new MRGSMap();

        // These entries, together with the hash-check flag, are written on every call, even when
        // the value is null.
        map.put("id", getId());
        map.put("sub_id", getSubId());
        map.put("link", getLink());

        map.put("creative_file", getImageUrl());
        map.put("creative_file_hash", getImageHash());
        map.put(J_DISABLE_HASH_CHECK, isCheckHashDisabled);

        if(bidId != null)
        {
            map.put(J_BID_ID, bidId);
        }

        // A video is written whenever its URL is set, even without a hash. A playable below also
        // needs its hash.
        if (_videoUrl != null) {
            map.put("creative_video_file", getVideoUrl());
            map.put("creative_video_file_hash", getVideoHash());
        }

        if (_imageUrl800 != null && _imageFileHash800 != null) {
            map.put("creative_file_800", getImageUrl800());
            map.put("creative_file_hash_800", getImageFileHash800());
        }

        if (_imageUrl1200 != null && _imageFileHash1200 != null) {
            map.put("creative_file_1200", getImageUrl1200());
            map.put("creative_file_hash_1200", getImageFileHash1200());
        }

        if (_imageUrl1920 != null && _imageFileHash1920 != null) {
            map.put("creative_file_1920", getImageUrl1920());
            map.put("creative_file_hash_1920", getImageFileHash1920());
        }

        if (_imageUrl2400 != null && _imageFileHash2400 != null) {
            map.put("creative_file_2400", getImageUrl2400());
            map.put("creative_file_hash_2400", getImageFileHash2400());
        }


        if (_playableUrl != null && _playableHash != null) {
            map.put("creative_html5_file", getPlayableUrl());
            map.put("creative_html5_file_hash", getPlayableHash());
        }

        // Written as strings, which fromMRGSMap parses back: 5 becomes "5" and then 5 again.
        if (_skipSeconds > 0) {
            map.put("skip_time", String.valueOf(_skipSeconds));
        }

        if (_clickInSeconds > 0) {
            map.put("click_time", String.valueOf(_clickInSeconds));
        }

        if (_sendTime > 0) {
            map.put("send_time", _sendTime);
        }

        if (price != null) {
            map.put(J_AD_PRICE, price);
        }

        if (serverPayload != null) {
            map.put(J_SERVER_PAYLOAD, serverPayload);
        }

        // Empty or null strings are omitted, so they read back as null.
        if (MRGSStringUtils.isNotEmpty(errorLink)) {
            map.put(J_ERROR_LINK, errorLink);
        }

        // Each list is copied into a new MRGSList. Empty lists are left out and read back as empty
        // lists.
        if (!impressionLinks.isEmpty()) {
            final MRGSList links = new MRGSList();
            links.addAll(impressionLinks);
            map.put(J_IMPRESSION_LINKS, links);
        }

        if (!clickTrackingLinks.isEmpty()) {
            final MRGSList links = new MRGSList();
            links.addAll(clickTrackingLinks);
            map.put(J_CLICK_TRACKING_LINKS, links);
        }

        if (!completeTrackingLinks.isEmpty()) {
            final MRGSList links = new MRGSList();
            links.addAll(completeTrackingLinks);
            map.put(J_COMPLETE_TRACKING_LINKS, links);
        }

        if (!startTrackingLinks.isEmpty()) {
            final MRGSList links = new MRGSList();
            links.addAll(startTrackingLinks);
            map.put(J_START_TRACKING_LINKS, links);
        }

        if (!muteTrackingLinks.isEmpty()) {
            final MRGSList links = new MRGSList();
            links.addAll(muteTrackingLinks);
            map.put(J_MUTE_TRACKING_LINKS, links);
        }

        if (MRGSStringUtils.isNotEmpty(companionClickThrough)) {
            map.put(J_COMPANION_CLICK_THROUGH, companionClickThrough);
        }

        if (!companionClickTrackingLinks.isEmpty()) {
            final MRGSList links = new MRGSList();
            links.addAll(companionClickTrackingLinks);
            map.put(J_COMPANION_CLICK_TRACKING_LINKS, links);
        }

        return map;
    }

    public String getId() {
        return _id;
    }

    public String getSubId() {return subId;}

    public String getBidId() {return bidId;}

    public String getLink() {
        return _link;
    }

    public ContentType getType() {
        return _type;
    }

    public int getSkipSeconds() {
        return _skipSeconds;
    }

    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    public String getVideoUrl() {
        return _videoUrl;
    }

    public String getVideoHash() {
        return _videoFileHash;
    }

    public String getPlayableUrl() {
        return _playableUrl;
    }

    public String getPlayableHash() {
        return _playableHash;
    }

    public String getImageHash() {
        return _imageFileHash;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public String getImageUrl800() {
        return _imageUrl800;
    }

    public void setImageUrl800(String imageUrl800) {
        this._imageUrl800 = imageUrl800;
    }

    public String getImageFileHash800() {
        return _imageFileHash800;
    }

    public void setImageFileHash800(String imageFileHash800) {
        this._imageFileHash800 = imageFileHash800;
    }

    public String getImageUrl1200() {
        return _imageUrl1200;
    }

    public void setImageUrl1200(String imageUrl1200) {
        this._imageUrl1200 = imageUrl1200;
    }

    public String getImageFileHash1200() {
        return _imageFileHash1200;
    }

    public void setImageFileHash1200(String imageFileHash1200) {
        this._imageFileHash1200 = imageFileHash1200;
    }

    public String getImageUrl1920() {
        return _imageUrl1920;
    }

    public void setImageUrl1920(String imageUrl1920) {
        this._imageUrl1920 = imageUrl1920;
    }

    public String getImageFileHash1920() {
        return _imageFileHash1920;
    }

    public void setImageFileHash1920(String imageFileHash1920) {
        this._imageFileHash1920 = imageFileHash1920;
    }

    public String getImageUrl2400() {
        return _imageUrl2400;
    }

    public void setImageUrl2400(String imageUrl2400) {
        this._imageUrl2400 = imageUrl2400;
    }

    public String getImageFileHash2400() {
        return _imageFileHash2400;
    }

    public void setImageFileHash2400(String imageFileHash2400) {
        this._imageFileHash2400 = imageFileHash2400;
    }

    public double getSendTime() {
        return _sendTime;
    }

    public Double getPrice() {
        return price;
    }

    public String getServerPayload() {
        return serverPayload;
    }

    /**
     * Returns a new list each time, so changes made by callers never reach the campaign.
     */
    public List<String> getImpressionLinks() {
        return new ArrayList<>(impressionLinks);
    }
    public List<String> getStartTrackingLinks() {
        return new ArrayList<>(startTrackingLinks);
    }
    public List<String> getCompleteTrackingLinks() {
        return new ArrayList<>(completeTrackingLinks);
    }
    public List<String> getClickTrackingLinks() {
        return new ArrayList<>(clickTrackingLinks);
    }
    public List<String> geMuteTrackingLinks() {
        return new ArrayList<>(muteTrackingLinks);
    }

    public String getErrorLink() {
        return errorLink;
    }
    public String getCompanionClickThrough() {
        return companionClickThrough;
    }
    public List<String> getCompanionClickTrackingLinks() {
        return new ArrayList<>(companionClickTrackingLinks);
    }

    public boolean isCheckHashDisabled() {
        return isCheckHashDisabled;
    }
}
