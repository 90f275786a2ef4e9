/*
 * Lets a billing open its store connection on request, apart from creating the billing.
 */
package games.my.mrgs.billing;

/**
 * A billing that connects to its store service; BillingWrapper starts the connection once the
 * billing is installed.
 */
public interface BillingStarter {

    void startConnection();
}
