package io.didomi.sdk.functionalinterfaces;

// Stand-in for the Didomi consent SDK's DidomiCallable: work to run once the SDK is ready.
public interface DidomiCallable {

    void call() throws Exception;
}
