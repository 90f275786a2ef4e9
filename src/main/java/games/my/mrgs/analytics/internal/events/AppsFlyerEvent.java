package games.my.mrgs.analytics.internal.events;

import java.util.Map;

/**
 * An attribution event: its parameters under the attribution service's event keys. The event's
 * name is chosen by whoever tracks it.
 */
public abstract class AppsFlyerEvent {

    /**
     * The event's parameters, keyed as the attribution service names them (e.g. "af_revenue").
     */
    public abstract Map<String, Object> toMap();
}
