// Stand-in for the IronSource SDK: told of each ad impression, with its revenue data.
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
