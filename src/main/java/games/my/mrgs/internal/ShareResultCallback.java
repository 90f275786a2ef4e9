/*
 * Wraps one share's outcome so that the first of two competing reports reaches the subclass.
 * onResult receives that first report, and every later accept call is dropped.
 */
package games.my.mrgs.internal;

import java.util.concurrent.atomic.AtomicBoolean;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * One share's result sink. Both the chosen-target broadcast and the activity result call accept;
 * only the first one reaches onResult.
 */
abstract class ShareResultCallback implements BiConsumer<MRGSShareResult, MRGSError> {

    private final AtomicBoolean delivered = new AtomicBoolean(false);

    public abstract void onResult(MRGSShareResult result, MRGSError error);

    @Override
    public final void accept(MRGSShareResult result, MRGSError error) {
        // compareAndSet flips the flag atomically. If both sources report at once from different
        // threads, exactly one wins. A later call is ignored even when it carries a different
        // result or error.
        if (delivered.compareAndSet(false, true)) {
            onResult(result, error);
        }
    }
}
