package com.google.android.gms.appset;

/** Stand-in for Google Play services' app set id answer: see AppSet. */
public class AppSetIdInfo {

    /**
     * Only the id; the real AppSetIdInfo also carries a scope through getScope.
     */
    private final String id;

    public AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
