/*
 * Abstract entry point for this billing backend. Callers get a Builder from create, supply a REST
 * client, a host and a purchases listener, and build returns the concrete implementation.
 * startListening must run before purchase results can reach the listener. launchPurchase opens the
 * payment screen, and queryProducts looks up product details asynchronously.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.billing.internal.SkuRequest;
import games.my.mrgs.billing.internal.ProductsResponseListener;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesResponseListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

public abstract class BillingService {
    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private RestClient restClient;
        private MRGSHost host;
        private PurchasesResponseListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public final Builder setRestClient(RestClient restClient) {
            this.restClient = restClient;
            return this;
        }

        public final Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public final Builder setListener(PurchasesResponseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks every dependency before construction and fails fast with
         * IllegalArgumentException. The checks run in the order context, client, host, listener,
         * so when several are missing only the first one's message appears.
         */
        public final BillingService build() {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (restClient == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            return new BillingServiceImpl(
                context,
                restClient,
                host,
                listener);
        }
    }

    /**
     * Repeated calls register the implementation's receiver only once.
     */
    public abstract void startListening();
    public abstract void launchPurchase(Activity activity, PurchaseRequest request);
    public abstract void queryProducts(SkuRequest request, ProductsResponseListener listener);
}
