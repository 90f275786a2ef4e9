/*
 * Static entry points that wrap a named or numeric metric in a MetricEvent and hand it to the
 * MetricsCenter singleton. The application context serves as the readiness check: calls made
 * before the service started are logged and dropped, not queued.
 */
package games.my.mrgs;

import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * Game metrics: each one is stored and sent to MRGS in batches by MetricsCenter.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    /**
     * Adds a metric identified by its name.
     */
    public static void addMetric(String name) {
        if (MRGService.getAppContext() == null) {
            MRGSLog.error("MRGSMetrics#addMetric(" + name + ") skipped, cause: MRGService wasn't initialized");
            return;
        }
        // The name is not validated here; a null or empty name is passed on as given.
        MetricsCenter.getInstance().addEvent(MetricEvent.named(name));
    }

    /**
     * Adds a metric identified by its number, with a value, a level and the id of the object it
     * is about.
     */
    public static void addMetric(int id, int value, int level, int objectId) {
        if (MRGService.getAppContext() == null) {
            MRGSLog.error("MRGSMetrics#addMetric(" + id + ") skipped, cause: MRGService wasn't initialized");
            return;
        }
        MetricsCenter.getInstance().addEvent(MetricEvent.numeric(id, value, level, objectId));
    }
}
