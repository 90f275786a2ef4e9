package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's HideNoticeEvent: the consent notice was closed.
public final class HideNoticeEvent {

    public HideNoticeEvent() {
    }

    @Override
    public String toString() {
        return "HideNoticeEvent";
    }
}
