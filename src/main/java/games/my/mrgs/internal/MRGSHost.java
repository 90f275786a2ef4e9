/*
 * Declares how the SDK gets its server URLs: the scheme choice, the main host and its api variant,
 * and one builder per endpoint, most of which take a project id to place in the path.
 */
package games.my.mrgs.internal;

public interface MRGSHost {

    void setUseSSL(boolean aSSL);

    boolean isSSL();

    String getHost();

    /**
     * In the shown implementation, a null host restores both default hosts.
     */
    void setHost(String host);


    boolean isUsingDefaultHost();

    String getAPI();

    String getSSLAPI();

    String getGEO();

    String getGDPR();

    String getOauth();

    String getConfig(String project_id);

    String getMetrics(String project_id);

    String mygamesProducts(String project_id);

    String products(String project_id);

    String paymentsNotify(String project_id);

    String paymentsGoogle(String project_id);

    String getGdprTermsLink();

    String getGdprPrivacyLink();

    String getMRGSHost();

    String getSSLMRGSHost();

    String makeEndpoint(String project_id, String path);

    String createEmail(String project_id);

    String checkEmail(String project_id);

    String deleteProfile(String project_id);

    String cancelProfileDeletion(String project_id);

    String complianceInfo(String project_id);
}
