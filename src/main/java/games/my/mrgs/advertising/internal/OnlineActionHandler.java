/*
 * Each reply handed over by the transfer manager is parsed and turned into exactly one call of the
 * consumer given at construction. A failure never reaches the consumer.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Listens to the replies of the "online" action: each reply means the device reached the SDK's
 * server, and the consumer gets the reply's "response" object (empty when the reply has none). A
 * failed action only logs.
 */
final class OnlineActionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private final Consumer<MRGSMap> onOnline;

    OnlineActionHandler(Consumer<MRGSMap> onOnline) {
        this.onOnline = onOnline;
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        // When the reply text does not parse, reply is null. The body is then null too, and the
        // consumer is still called.
        final MRGSMap reply = MRGSJson.mapWithString(response);
        final Object body = reply == null ? null : reply.get("response");
        // A "response" value that is not a map, or is missing, becomes an empty map, so the
        // consumer never receives null.
        onOnline.accept(body instanceof MRGSMap ? (MRGSMap) body : new MRGSMap());
    }

    @Override
    public void uploadFailed(MRGSMap transaction, String error, MRGSMap request) {
        MRGSLog.vp("MRGSAdvertising online action failed: " + error);
    }
}
