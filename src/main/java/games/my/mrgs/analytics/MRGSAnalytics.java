/*
 * Public entry point of analytics. The protected constructor lets only subclasses such as
 * AnalyticsImpl be created, and getInstance always returns that single implementation.
 */
package games.my.mrgs.analytics;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

/**
 * Entry point of the analytics module. Its events (purchases, subscriptions and trials the
 * server confirmed after a receipt check) are sent to the SDK's server.
 */
public abstract class MRGSAnalytics {

    protected MRGSAnalytics() {
    }

    /**
     * The module's single instance.
     */
    public static MRGSAnalytics getInstance() {
        return AnalyticsImpl.getInstance();
    }
}
