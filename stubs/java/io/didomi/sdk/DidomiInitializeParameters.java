package io.didomi.sdk;

// Stand-in for the Didomi consent SDK's DidomiInitializeParameters: what Didomi#initialize is given,
// in the library's constructor order. The stand-in reads only apiKey (required) and noticeId (logged);
// the others name where the real SDK would load its notice configuration from.
public final class DidomiInitializeParameters {

    public final String apiKey;
    public final String localConfigurationPath;
    public final String remoteConfigurationUrl;
    public final String providerId;
    public final boolean disableDidomiRemoteConfig;
    public final String languageCode;
    public final String noticeId;

    public DidomiInitializeParameters(String apiKey,
                                      String localConfigurationPath,
                                      String remoteConfigurationUrl,
                                      String providerId,
                                      boolean disableDidomiRemoteConfig,
                                      String languageCode,
                                      String noticeId) {
        this.apiKey = apiKey;
        this.localConfigurationPath = localConfigurationPath;
        this.remoteConfigurationUrl = remoteConfigurationUrl;
        this.providerId = providerId;
        this.disableDidomiRemoteConfig = disableDidomiRemoteConfig;
        this.languageCode = languageCode;
        this.noticeId = noticeId;
    }
}
