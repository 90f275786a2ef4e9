package games.my.mrgs.metrics;

import android.content.Context;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A utility for metric events management on the Android platform. Provide caching and sending of
 * metrics to MRGS.
 */
public final class MetricsCenter {

    // Max size metrics event array to sending to MRGS
    private static final int MAX_SIZE_TO_SENDING = 5;
    // Time in seconds between sending a array of metrics to MRGS
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

    // Current Singleton instance
    private volatile static MetricsCenter instance = null;

    // MetricsCenter storage
    private final MetricEventStorage storage;

    /**
     * Seconds from MRGS.timeUnix. Starting at 0 means the first flushIfNeed call finds the time
     * limit already passed.
     */
    private volatile long lastSentTime = 0;

    /**
     * A single thread runs enrichment and storage writes one at a time, in the order they were
     * added.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Singleton method
     */
    public static MetricsCenter getInstance() {
        // Double-checked locking: the volatile field makes sure a fully built instance is seen
        // without taking the lock on every call.
        MetricsCenter local = instance;
        if (local == null) {
            synchronized (MetricsCenter.class) {
                local = instance;
                if (local == null) {
                    Context context = MRGService.getAppContext();
                    instance = local = new MetricsCenter(context);
                }
            }
        }
        return local;
    }

    MetricsCenter(Context context) {
        this.storage = new MetricEventStorage(context);
    }

    // -------------------
    // Purchase metric api
    // -------------------

    /**
     * Add the purchase metric event
     *
     * @param revenue revenue of the purchase
     * @throws IllegalStateException when API wasn't initialized
     */
    public void addPurchaseEvent(MRGSRevenue revenue)
            throws IllegalStateException {
        // Fails fast before any user or device data is collected if the service API is missing.
        final MRGServiceApi serviceApi = TransferManager.serviceApi();
        if (serviceApi == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }
        // With no signed-in user the event is sent with an empty uid.
        final String uid = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String advertisingId = DeviceUtils.getAdvertisingId();
        final String vendorId = DeviceUtils.getVendorId();
        // Assumes MRGService.getInstance returns MRGServiceImpl.
        final String appsFlyerId = ((MRGServiceImpl)MRGService.getInstance()).getAppsFlyerId();
        // The OpenUDID arrives through a callback, so the event is sent when that callback runs,
        // not when this method returns.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> serviceApi.customPurchaseEvent(
                revenue,
                uid,
                openUDID,
                country,
                advertisingId,
                vendorId,
                appsFlyerId)
        );
    }

    /**
     * Add the history purchase metric event
     *
     * @param purchase purchase from the purchase history
     * @throws IllegalStateException when API wasn't initialized
     */
    public void addHistoryPurchaseEvent(InAppHistoryPurchase purchase)
            throws IllegalStateException {
        final MRGServiceApi serviceApi = TransferManager.serviceApi();
        if (serviceApi == null) {
            throw new IllegalStateException("MRGService wasn't initialized");
        }
        final String uid = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        final String country = MRGSDevice.getInstance().getCountry();
        final String advertisingId = DeviceUtils.getAdvertisingId();
        final String vendorId = DeviceUtils.getVendorId();
        final String appsFlyerId = ((MRGServiceImpl)MRGService.getInstance()).getAppsFlyerId();
        MRGSDevice.getInstance().getOpenUDID(openUDID -> serviceApi.historyPurchaseEvent(
                purchase,
                uid,
                openUDID,
                country,
                advertisingId,
                vendorId,
                appsFlyerId)
        );
    }

    // -------------
    // Metric events
    // -------------

    /**
     * Add the metric event asynchronously to storage
     *
     * @param event metric event
     */
    public void addEvent(final MetricEvent event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Enrichment may finish later or on another thread; the event is only stored once
                // the enriched version comes back.
                MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>() {
                    @Override
                    public void accept(MetricEvent enrichedEvent) {
                        storage.addEvent(enrichedEvent);
                        flushIfNeed();
                    }
                });
            }
        });
    }

    /**
     * Check the conditions to sending a metric event array to MRGS
     */
    public synchronized void flushIfNeed() {
        // A batch is sent as soon as 5 events are stored, even if less than 5 minutes have passed.
        if (storage.getCount() >= MAX_SIZE_TO_SENDING) {
            flush();
            return;
        }
        // Otherwise a batch is sent once 300 seconds have passed since the last flush, e.g. last
        // 1000 means sending at 1300 or later.
        if (MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
            flush();
        }
    }

    /**
     * Flush and sending of metric event array to MRGS
     */
    public void flush() {
        // Before initialization the events stay in storage, and lastSentTime is left as it was, so
        // the next check tries again.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }
        // The time is updated before reading, so an empty flush still restarts the 5-minute timer.
        lastSentTime = MRGS.timeUnix();
        // The stored events are removed here; if the send below fails, they are not put back.
        final List<MetricEvent> metrics = storage.readAndClear();
        if (metrics.size() > 0) {
            TransferManager.serviceApi().metrics(metrics);
        }
    }
}
