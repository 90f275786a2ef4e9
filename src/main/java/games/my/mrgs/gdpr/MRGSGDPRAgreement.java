/*
 * Holds the agreement that applies to the user now, as an immutable value. GDPR.getAgreement fills
 * it from the cached or stored compliance answer, so it can be stale until checkCompliance
 * returns.
 */
package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

/**
 * The agreement that applies to the user now: its regulation, its version and the project's
 * publisher. Built by the SDK from the latest compliance answer of the server.
 */
public final class MRGSGDPRAgreement {

    @NonNull
    private final MRGSGDPRRegulation regulation;
    /**
     * 0 when neither the server nor the remote config gave a version. GDPR.currentVersion picks
     * between those sources.
     */
    private final int version;
    @NonNull
    private final String publisher;

    public MRGSGDPRAgreement(@NonNull MRGSGDPRRegulation regulation, int version, @NonNull String publisher) {
        this.regulation = regulation;
        this.version = version;
        this.publisher = publisher;
    }

    @NonNull
    public MRGSGDPRRegulation getRegulation() {
        return regulation;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGDPRAgreement{" +
                "regulation=" + regulation +
                ", version=" + version +
                ", publisher='" + publisher + '\'' +
                '}';
    }
}
