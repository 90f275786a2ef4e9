/*
 * Keeps a bounded, timestamped text log of the payment flow in one shared instance. The static log
 * methods format an entry and pass it to add, which also writes it to the debug log and trims the
 * oldest entries while holding the list's lock. sendToServer takes and empties the list in one
 * locked step, adds the reason, the billing name and the user id, and queues the text as a
 * PayLogRequest. clear empties the list without sending anything.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The log of the current payment flow. Billings add the steps of a purchase; when the purchase
 * fails the log is sent to the server with the reason (as an SDK log upload, action
 * "LogToServer"), and when it succeeds the log is dropped. Only the latest entries are kept.
 */
public final class MRGSPayLog {

    /**
     * Once 100 entries are kept, each new entry pushes out the oldest one.
     */
    static final int MAX_ENTRIES = 100;
    /**
     * The SDK's log upload action; the server stores the POST "log".
     */
    static final String ACTION = "LogToServer";

    private static final MRGSPayLog INSTANCE = new MRGSPayLog();

    /**
     * Every read and write of this list synchronizes on the list itself.
     */
    private final LinkedList<String> entries = new LinkedList<>();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        INSTANCE.add(tag + ": " + message);
    }

    /**
     * An entry with the product it is about (its sku, type and price).
     */
    public static void log(String tag, String message, MRGSBillingProduct product) {
        if (product == null) {
            // A null product is logged as "[product: null]" rather than failing.
            INSTANCE.add(tag + ": " + message + " [product: null]");
        } else {
            INSTANCE.add(tag + ": " + message + " [product: sku=" + product.getSku()
                    + ", type=" + product.getType()
                    + ", price=" + product.getPrice()
                    + ", currency=" + product.getCurrency() + "]");
        }
    }

    private void add(String entry) {
        // Written to the debug log outside the lock, and in full, even after the entry later drops
        // out of the list.
        MRGSLog.d("MRGSPayLog " + entry);
        synchronized (entries) {
            // Each kept entry starts with MRGS.timeUnix() and a space.
            entries.add(MRGS.timeUnix() + " " + entry);
            while (entries.size() > MAX_ENTRIES) {
                entries.removeFirst();
            }
        }
    }

    /**
     * Drops the entries, e.g. after a purchase went through.
     */
    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * Sends the entries with reason to the server and drops them. Before the service is started
     * nothing is sent and the entries stay.
     */
    public void sendToServer(String reason) {
        // Checked before the copy, so calling this before the service starts keeps the entries for
        // a later send.
        if (MRGService.getAppContext() == null) {
            MRGSLog.d("MRGSPayLog not sent, cause: MRGService wasn't initialized");
            return;
        }
        final List<String> lines;
        synchronized (entries) {
            // Copy and clear happen under one lock, so an entry added during a send goes into the
            // next log; it is neither lost nor sent twice.
            lines = new ArrayList<>(entries);
            entries.clear();
        }
        final StringBuilder log = new StringBuilder();
        log.append("MRGSPayLog reason: ").append(reason).append('\n');
        log.append("billing: ").append(MRGSBilling.getInstance().getBillingName()).append('\n');
        // A missing user id gives an empty userId line.
        log.append("userId: ").append(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")).append('\n');
        for (String line : lines) {
            log.append(line).append('\n');
        }
        // The request is only queued here; MRGSTransferManager delivers it.
        MRGSTransferManager.addToSendingBuffer(new PayLogRequest(log.toString()));
    }

    static final class PayLogRequest extends MRGSRequest {

        PayLogRequest(String log) {
            // The GET action picks the server handler; the POST carries the text and the type
            // "payment".
            mGet.put(MRGSDefine.J_ACTION, ACTION);
            mPost.put("log", log);
            mPost.put("type", "payment");
        }
    }
}
