package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's ReadyEvent: the SDK is ready, its notice configuration
// loaded and the user's stored choices read.
public final class ReadyEvent {

    public ReadyEvent() {
    }

    @Override
    public String toString() {
        return "ReadyEvent";
    }
}
