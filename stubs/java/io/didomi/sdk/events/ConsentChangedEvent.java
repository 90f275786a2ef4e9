package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's ConsentChangedEvent: the user's consent choices changed.
public final class ConsentChangedEvent {

    public ConsentChangedEvent() {
    }

    @Override
    public String toString() {
        return "ConsentChangedEvent";
    }
}
