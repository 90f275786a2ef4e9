// Stand-in for the IronSource SDK: the user segment the app reports (a segment name and custom values).
package com.ironsource.mediationsdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class IronSourceSegment {
    private String segmentName;
    private final Map<String, String> customs = new LinkedHashMap<>();

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public void setCustom(String key, String value) {
        customs.put(key, value);
    }

    String getSegmentName() {
        return segmentName;
    }

    Map<String, String> getCustoms() {
        return new LinkedHashMap<>(customs);
    }
}
