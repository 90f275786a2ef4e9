package io.didomi.sdk.events;

// Stand-in for the Didomi consent SDK's ErrorEvent: the SDK could not become ready (e.g. its notice
// configuration could not be loaded); the message says why.
public final class ErrorEvent {

    private final String errorMessage;

    public ErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorEvent(" + errorMessage + ")";
    }
}
