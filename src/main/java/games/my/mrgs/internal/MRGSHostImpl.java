/*
 * Builds server URLs from a small mutable state: the main host, the api host derived from it, the
 * SSL flag, and the pub and GDPR paths. setHost normalizes a custom host and derives the api host
 * from it. The getters then join a scheme, a host and a path from MRGSDefine, and the
 * project-scoped builders replace the {app_id} token. Nothing is cached, so a later setHost or
 * setUseSSL changes every URL returned from then on.
 */
package games.my.mrgs.internal;

import android.util.Log;

final class MRGSHostImpl implements MRGSHost {

    /**
     * The host is kept without a scheme and with a trailing slash, so getters can join scheme,
     * host and path directly.
     */
    private String   _host = MRGSDefine.MRGS_HOST;
    /**
     * setHost keeps this in step with _host; every api/{app_id}/ endpoint and makeEndpoint use it.
     */
    private String   apiHost = MRGSDefine.MRGS_API_HOST;
    private String   _pubApi = MRGSDefine.MRGS_PUB_API;
    private String   _scheme = MRGSDefine.SCHEME;
    private String   _schemeSSL = MRGSDefine.SCHEME_SSL;
    private String   _geoip = MRGSDefine.MRGS_GEO_API;
    private String   _gdpr = MRGSDefine.MRGS_GDPR_API;
    /**
     * Only getMRGSHost and the api-host builders follow this flag; getSSLMRGSHost and the methods
     * built on it ignore it.
     */
    private boolean  _useSSL = true;

    @Override
    public void setUseSSL(final boolean aSSL)
    {
        this._useSSL = aSSL;
    }

    @Override
    public boolean isSSL()
    {
        return _useSSL;
    }

    @Override
    public String getHost() {
        return _host;
    }



    @Override
    public void setHost(String host) {
        Log.d("MRGService", "#setHost: " + host);

        // The check compares the raw argument, so the current host written with a scheme is not
        // skipped, although it normalizes to the same value. For null, equals returns false and
        // control falls through to the reset branch.
        if (getHost().equals(host)) {
            Log.d("MRGService", "setting host was skipped, cause: there's no changes");

            return;
        }

        if (host == null) {
            Log.d("MRGService", "reset to default host");

            _host = MRGSDefine.MRGS_HOST;
            apiHost = MRGSDefine.MRGS_API_HOST;

            return;
        }

        final StringBuilder sb = new StringBuilder(host);
        if (host.startsWith(MRGSDefine.SCHEME_SSL)) {
            sb.delete(0, MRGSDefine.SCHEME_SSL.length());
        } else if (host.startsWith(MRGSDefine.SCHEME)) {
            sb.delete(0, MRGSDefine.SCHEME.length());
        }

        // The check runs on the argument, but only a leading scheme was removed, so the end of the
        // builder is the same as the end of host.
        if (!host.endsWith("/")) {
            sb.append('/');
        }

        // _host is copied from the builder before the -api insertion below changes it, so the main
        // host keeps its plain form.
        _host = sb.toString();

        Log.d("MRGService", "custom host was setup " + _host);

        // For "mrgs.my.games/", i is 4 and j is 7, which gives "mrgs-api.my.games/". For
        // "example.com/", i equals j, so the api host is the main host unchanged.
        final int i = _host.indexOf('.');
        final int j = _host.lastIndexOf('.');

        // "-api" goes before the first dot, only when the host has more than one dot
        apiHost = (i == -1 || i == j)?sb.toString():sb.insert(i, "-api").toString();

        Log.d("MRGService", "custom host was setup " + apiHost);
    }

    /**
     * This goes through scheme(), which reads _useSSL, so every api-host endpoint follows the SSL
     * flag.
     */
    private String getApiHost() {
        return scheme() + apiHost;
    }

    public String getPubApi() {
        return _pubApi;
    }
    public String getGEOAPI() {
        return _geoip;
    }

    public void setPubApi(final String aPubApi)
    {
        this._pubApi = aPubApi;
    }

    public void setGDPRApi(final String aApi)
    {
        this._gdpr = aApi;
    }

    public String getGDPRAPI()
    {
        return _gdpr;
    }

    @Override
    public String getGdprTermsLink()
    {
        return getSSLMRGSHost() + MRGSDefine.GDPR_TERMS_LINK_PATH;
    }

    @Override
    public String getGdprPrivacyLink()
    {
        return getSSLMRGSHost() + MRGSDefine.GDPR_PRIVACY_LINK_PATH;
    }

    public String getScheme()
    {
        return _scheme;
    }

    public String getSchemeSSL()
    {
        return _schemeSSL;
    }

    @Override
    public String getMRGSHost()
    {
        return ((_useSSL)?getSchemeSSL():getScheme()) + getHost();
    }

    @Override
    public String getSSLMRGSHost()
    {
        return getSchemeSSL() + getHost();
    }

    @Override
    public String getSSLAPI()
    {
        return getSSLMRGSHost() + getPubApi();
    }

    @Override
    public String getAPI()
    {
        return getMRGSHost() + getPubApi();
    }

    @Override
    public String getGEO() { return getMRGSHost() + getGEOAPI(); }

    @Override
    public String getGDPR() {
        return getSSLMRGSHost() + getGDPRAPI();
    }

    @Override
    public String getOauth()
    {
        return getMRGSHost() + MRGSDefine.MRGS_OAUTH_API;
    }

    @Override
    public String getConfig(final String aProjectId)
    {
        return (getApiHost() + MRGSDefine.MRGS_CONFIG_PATH).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String getMetrics(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_METRICS_PATH).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String mygamesProducts(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_MY_GAMES_PRODUCTS_PATH).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String products(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_PRODUCTS_PATH).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String makeEndpoint(String aProjectId, String aEndpoint) throws IllegalArgumentException {
        // A null path becomes empty, which yields just the api/{app_id}/ base.
        final String ePath = (aEndpoint == null)?"":aEndpoint;
        final String path = (MRGSDefine.MRGS_API_PATH + ePath).replaceAll("/+", "/");
        // String.replace throws NullPointerException for a null project id, here and in the other
        // project-scoped builders.
        return (getApiHost() + path).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String createEmail(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_EMAIL_CREATE_PATH).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String checkEmail(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_EMAIL_CHECK_PATH).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String deleteProfile(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_SUPPOR_DELETE_PROFILE).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String cancelProfileDeletion(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_SUPPOR_CANCEL_PROFILE_DELETION).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String paymentsNotify(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_PAYMENTS_NOTIFY).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String paymentsGoogle(String aProjectId) {
        return (getApiHost() + MRGSDefine.MRGS_PAYMENTS_GOOGLE).replace(MRGSDefine.PLACEHOLDER_APP_ID, aProjectId);
    }

    @Override
    public String complianceInfo(String aProjectId) {
        // Unlike the api/{app_id}/ endpoints, this puts the project id into a query string on the
        // main host, appended as is with no encoding.
        final String q = "?appId=" + aProjectId;
        return getMRGSHost() + MRGSDefine.MRGS_PUB_COMPLIANCE_INFO_API + q;
    }

    private String scheme() {
        return _useSSL ? MRGSDefine.SCHEME_SSL : MRGSDefine.SCHEME;
    }

    @Override
    public boolean isUsingDefaultHost() {
        // Only _host is compared, so a custom host that normalizes to MRGS_HOST counts as the
        // default.
        return MRGSDefine.MRGS_HOST.equals(_host);
    }
}
