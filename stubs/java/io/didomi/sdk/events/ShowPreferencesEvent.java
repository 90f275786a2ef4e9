package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's ShowPreferencesEvent: the preferences screen is shown.
public final class ShowPreferencesEvent {

    public ShowPreferencesEvent() {
    }

    @Override
    public String toString() {
        return "ShowPreferencesEvent";
    }
}
