/*
 * Completes a metric event with its ids before passing it on. It combines a user id read at once
 * with a device id that arrives later through a callback.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Adds to a metric event the user signed in when it is enriched and the device's OpenUDID.
 */
final class MetricEventEnrichment {

    private MetricEventEnrichment() {
    }

    /**
     * The OpenUDID may arrive later and on another thread; the consumer gets the enriched event
     * then.
     */
    static void enrich(final MetricEvent event, final Consumer<MetricEvent> consumer) {
        // Read now, not when the OpenUDID arrives; with no user signed in, this is the empty
        // string.
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        MRGSDevice.getInstance().getOpenUDID(openUDID -> consumer.accept(event.withUser(userId, openUDID)));
    }
}
