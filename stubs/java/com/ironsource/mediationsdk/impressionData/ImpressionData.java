// Stand-in for the IronSource SDK: the data of one ad impression (the shown ad, its placement and revenue).
package com.ironsource.mediationsdk.impressionData;

public class ImpressionData {
    private final String auctionId;
    private final String adUnit;
    private final String country;
    private final String ab;
    private final String segmentName;
    private final String placement;
    private final String adNetwork;
    private final String instanceName;
    private final String instanceId;
    private final String precision;
    private final String encryptedCPM;
    private final Double revenue;
    private final Double lifetimeRevenue;

    /**
     * @param placement the placement the ad was shown for, null when shown without one
     * @param revenue the impression's revenue in USD, null when the mediation does not know it
     * @param lifetimeRevenue the user's ad revenue in USD including this impression
     */
    public ImpressionData(String auctionId, String adUnit, String country, String ab, String segmentName,
                          String placement, String adNetwork, String instanceName, String instanceId,
                          String precision, String encryptedCPM, Double revenue, Double lifetimeRevenue) {
        this.auctionId = auctionId;
        this.adUnit = adUnit;
        this.country = country;
        this.ab = ab;
        this.segmentName = segmentName;
        this.placement = placement;
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.instanceId = instanceId;
        this.precision = precision;
        this.encryptedCPM = encryptedCPM;
        this.revenue = revenue;
        this.lifetimeRevenue = lifetimeRevenue;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getCountry() {
        return country;
    }

    public String getAb() {
        return ab;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public String getPlacement() {
        return placement;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getPrecision() {
        return precision;
    }

    public String getEncryptedCPM() {
        return encryptedCPM;
    }

    public Double getRevenue() {
        return revenue;
    }

    public Double getLifetimeRevenue() {
        return lifetimeRevenue;
    }
}
