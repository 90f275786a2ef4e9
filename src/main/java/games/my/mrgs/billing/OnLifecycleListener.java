/*
 * Two callbacks that let a billing react when the module starts and stops.
 */
package games.my.mrgs.billing;

/**
 * A billing that follows the application's activities; BillingWrapper forwards the module's
 * start and stop to it.
 */
public interface OnLifecycleListener {

    void onStart();

    void onStop();
}
