/*
 * Single-method interface the helpers here use to run each native callback on whatever thread the
 * implementation chooses.
 */
package com.my.mcsocial;

public interface MCSocialThreadHelper {
    void runOnNecessaryThread(final Runnable runnable);
}
