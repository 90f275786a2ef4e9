package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's ShowNoticeEvent: the consent notice is shown.
public final class ShowNoticeEvent {

    public ShowNoticeEvent() {
    }

    @Override
    public String toString() {
        return "ShowNoticeEvent";
    }
}
