// Stand-in for the IronSource SDK: what the mediation knows of a loaded ad (unit, network, revenue, ...).
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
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
    private final Double revenue;
    private final Double lifetimeRevenue;

    /**
     * @param adUnit "rewarded_video" or "interstitial"
     * @param revenue the ad's revenue in USD
     * @param lifetimeRevenue the user's ad revenue so far in USD
     */
    public AdInfo(String auctionId, String adUnit, String country, String ab, String segmentName,
                  String adNetwork, String instanceName, String instanceId, String precision,
                  String encryptedCPM, Double revenue, Double lifetimeRevenue) {
        this.auctionId = auctionId;
        this.adUnit = adUnit;
        this.country = country;
        this.ab = ab;
        this.segmentName = segmentName;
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
