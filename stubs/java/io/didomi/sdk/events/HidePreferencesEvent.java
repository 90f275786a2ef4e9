package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's HidePreferencesEvent: the preferences screen was closed.
public final class HidePreferencesEvent {

    public HidePreferencesEvent() {
    }

    @Override
    public String toString() {
        return "HidePreferencesEvent";
    }
}
