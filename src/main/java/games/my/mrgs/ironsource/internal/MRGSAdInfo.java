/*
 * Holds an immutable copy of the fields of a LevelPlay AdInfo and converts it to and from a flat
 * JSON object, so an ad description can be stored as a string and rebuilt later. Both directions
 * use the same key constants. Feeding toJson output back into the JSON constructor gives the same
 * values, except that string fields that were null come back as empty strings.
 */
package games.my.mrgs.ironsource.internal;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

final class MRGSAdInfo {
    /**
     * These keys are the stored format read by the JSON constructor; renaming one makes previously
     * saved objects load that field as an empty string or zero.
     */
    private static final String J_AUCTION_ID = "auctionId";
    private static final String J_AD_UNIT = "adUnit";
    private static final String J_COUNTRY = "country";
    private static final String J_AB = "ab";
    private static final String J_SEGMENT_NAME = "segmentName";
    private static final String J_AD_NETWORK = "adNetwork";
    private static final String J_INSTANCE_NAME = "instanceName";
    private static final String J_INSTANCE_ID = "instanceId";
    private static final String J_PRECISION = "precision";
    private static final String J_ENCRYPTED_CPM = "encryptedCPM";
    private static final String J_REVENUE = "revenue";
    private static final String J_LIFETIME_REVENUE = "lifetimeRevenue";

    /**
     * All fields are final and set once by a constructor, so an instance does not change after
     * creation.
     */
    private final String auctionId;
    private final String adUnit;
    private final String country;
    private final String ab;
    private final String segmentName;
    private final String adNetwork;
    private final String instanceName;
    private final String instanceId;
    private final String precision;
    private final String encryptedCPM;
    private final double revenue;
    private final double lifetimeRevenue;

    /**
     * Reads each AdInfo getter once; adInfo must be non-null, or the first getter call throws
     * NullPointerException.
     */
    MRGSAdInfo(AdInfo adInfo) {
        this.auctionId = adInfo.getAuctionId();
        this.adUnit = adInfo.getAdUnit();
        this.country = adInfo.getCountry();
        this.ab = adInfo.getAb();
        this.segmentName = adInfo.getSegmentName();
        this.adNetwork = adInfo.getAdNetwork();
        this.instanceName = adInfo.getInstanceName();
        this.instanceId = adInfo.getInstanceId();
        this.precision = adInfo.getPrecision();
        this.encryptedCPM = adInfo.getEncryptedCPM();
        this.revenue = adInfo.getRevenue();
        this.lifetimeRevenue = adInfo.getLifetimeRevenue();
    }

    /**
     * Tolerates missing keys, since optString yields an empty string and optDouble yields the
     * given default. For example, {"auctionId":"a1"} gives auctionId "a1", every other string ""
     * and both revenues 0.0.
     */
    MRGSAdInfo(JSONObject serializedAdInfo) {
        this.auctionId = serializedAdInfo.optString(J_AUCTION_ID);
        this.adUnit = serializedAdInfo.optString(J_AD_UNIT);
        this.country = serializedAdInfo.optString(J_COUNTRY);
        this.ab = serializedAdInfo.optString(J_AB);
        this.segmentName = serializedAdInfo.optString(J_SEGMENT_NAME);
        this.adNetwork = serializedAdInfo.optString(J_AD_NETWORK);
        this.instanceName = serializedAdInfo.optString(J_INSTANCE_NAME);
        this.instanceId = serializedAdInfo.optString(J_INSTANCE_ID);
        this.precision = serializedAdInfo.optString(J_PRECISION);
        this.encryptedCPM = serializedAdInfo.optString(J_ENCRYPTED_CPM);
        // The explicit 0 replaces optDouble's NaN default for missing or non-numeric values, so a
        // missing revenue reads as 0.0.
        this.revenue = serializedAdInfo.optDouble(J_REVENUE, 0);
        this.lifetimeRevenue = serializedAdInfo.optDouble(J_LIFETIME_REVENUE, 0);
    }

    @SuppressWarnings("unused")
    public String getAuctionId() {
        return auctionId;
    }

    @SuppressWarnings("unused")
    public String getAdUnit() {
        return adUnit;
    }

    @SuppressWarnings("unused")
    public String getCountry() {
        return country;
    }

    @SuppressWarnings("unused")
    public String getAb() {
        return ab;
    }

    @SuppressWarnings("unused")
    public String getSegmentName() {
        return segmentName;
    }

    @SuppressWarnings("unused")
    public String getAdNetwork() {
        return adNetwork;
    }

    @SuppressWarnings("unused")
    public String getInstanceName() {
        return instanceName;
    }

    @SuppressWarnings("unused")
    public String getInstanceId() {
        return instanceId;
    }

    @SuppressWarnings("unused")
    public String getPrecision() {
        return precision;
    }

    @SuppressWarnings("unused")
    public String getEncryptedCPM() {
        return encryptedCPM;
    }

    @SuppressWarnings("unused")
    public double getRevenue() {
        return revenue;
    }

    @SuppressWarnings("unused")
    public double getLifetimeRevenue() {
        return lifetimeRevenue;
    }

    /**
     * Strings are quoted and doubles are printed as they are; a null string field appears as
     * 'null'.
     */
    @Override
    public String toString() {
        return "MRGSAdInfo{" +
                "auctionId='" + auctionId + '\'' +
                ", adUnit='" + adUnit + '\'' +
                ", country='" + country + '\'' +
                ", ab='" + ab + '\'' +
                ", segmentName='" + segmentName + '\'' +
                ", adNetwork='" + adNetwork + '\'' +
                ", instanceName='" + instanceName + '\'' +
                ", instanceId='" + instanceId + '\'' +
                ", precision='" + precision + '\'' +
                ", encryptedCPM='" + encryptedCPM + '\'' +
                ", revenue=" + revenue +
                ", lifetimeRevenue=" + lifetimeRevenue +
                '}';
    }

    /**
     * org.json drops a key whose value is null and throws JSONException for a NaN or infinite
     * double. A NaN revenue therefore makes the whole conversion fail instead of producing a
     * partial object.
     */
    JSONObject toJson() throws JSONException {
        JSONObject out = new JSONObject();
        out.put(J_AUCTION_ID, auctionId);
        out.put(J_AD_UNIT, adUnit);
        out.put(J_COUNTRY, country);
        out.put(J_AB, ab);
        out.put(J_SEGMENT_NAME, segmentName);
        out.put(J_AD_NETWORK, adNetwork);
        out.put(J_INSTANCE_NAME, instanceName);
        out.put(J_INSTANCE_ID, instanceId);
        out.put(J_PRECISION, precision);
        out.put(J_ENCRYPTED_CPM, encryptedCPM);
        out.put(J_REVENUE, revenue);
        out.put(J_LIFETIME_REVENUE, lifetimeRevenue);
        return out;
    }
}
