/*
 * Base for each module's section of the integration report. Only getIntegrationResult is required;
 * by default a section has no recommendations and no settings.
 */
package games.my.mrgs.internal.integration;

/**
 * One module's part of the integration check report. Subclasses have a no-argument constructor,
 * private or not; MRGSIntegrationCheck makes one instance per class.
 */
public abstract class DiagnosticInfo {

    public abstract String getIntegrationResult();

    /**
     * What the developer should fix, empty when nothing.
     */
    public String getRecommendations() {
        return "";
    }

    /**
     * When true, finish appends getSettingsInfo right after this section's result text.
     */
    public boolean hasSettings() {
        return false;
    }

    public String getSettingsInfo() {
        return "";
    }
}
