package com.huawei.hms.opendevice;

/**
 * Stand-in for Huawei Mobile Services' ODID answer (HMS Core is not part of this code): only the
 * API the SDK calls.
 */
public class OdidResult {

    private final String id;

    public OdidResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
