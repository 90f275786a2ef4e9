package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's EventListener: the SDK's events, each delivered on the main
// thread; an application overrides the ones it wants, the others do nothing.
public class EventListener {

    public void ready(ReadyEvent event) {
    }

    public void error(ErrorEvent event) {
    }

    public void consentChanged(ConsentChangedEvent event) {
    }

    public void showNotice(ShowNoticeEvent event) {
    }

    public void hideNotice(HideNoticeEvent event) {
    }

    public void showPreferences(ShowPreferencesEvent event) {
    }

    public void hidePreferences(HidePreferencesEvent event) {
    }
}
