/*
 * Holds the string constants the SDK shares: URL schemes, the default hosts, request paths, keys
 * for request and response maps, event and action names, and a small XOR routine for int arrays.
 * MRGSHostImpl joins the templates that begin with api/{app_id}/ to the api host and then replaces
 * the placeholder with a project id. The pub/, oauth and country2 paths go on the main host
 * instead. MRGSLogSender reads the action and SENDING_PARAMS keys back when it matches a server
 * reply to its request.
 */
package games.my.mrgs.internal;

public final class MRGSDefine {

    /**
     * Every path listed in MRGSModules starts with this prefix.
     */
    public static final String MRGS_PACKAGE_NAME = "games.my.mrgs";

    /**
     * getMRGSHost chooses between these two prefixes by the SSL flag, while getSSLMRGSHost and the
     * GDPR links built on it always take the https form.
     */
    public static final String SCHEME = "http://";
    public static final String SCHEME_SSL = "https://";

    /**
     * This is the default main host, and setHost restores it when given null. The trailing slash
     * lets paths be appended directly.
     */
    public static final String MRGS_HOST = "mrgs.my.games/";
    public static final String MRGS_TEST_HOST = "mrgs-dev.my.games/";
    /**
     * Each template keeps the {app_id} token, which MRGSHostImpl replaces with the project id. The
     * result is appended to the api host, not the main host.
     */
    public static final String MRGS_MY_GAMES_PRODUCTS_PATH = "api/{app_id}/payments/mygames/products";
    public static final String MRGS_PRODUCTS_PATH = "api/{app_id}/payments/products";
    public static final String MRGS_PAYMENTS_NOTIFY = "api/{app_id}/payments/notify";
    public static final String MRGS_PAYMENTS_GOOGLE = "api/{app_id}/payments/android/add";
    public static final String MRGS_METRICS_PATH = "api/{app_id}/event/metrics/add/";
    public static final String MRGS_CONFIG_PATH = "api/{app_id}/config";
    public static final String MRGS_API_PATH = "api/{app_id}/";
    public static final String MRGS_SUPPOR_DELETE_PROFILE = "api/{app_id}/support/deleteProfile/";
    public static final String MRGS_SUPPOR_CANCEL_PROFILE_DELETION = "api/{app_id}/support/cancelProfileDeletion/";
    public static final String MRGS_EMAIL_CREATE_PATH = "api/{app_id}/email/create/";
    public static final String MRGS_EMAIL_CHECK_PATH = "api/{app_id}/email/check/";

    /**
     * This path is appended to the main host: getAPI adds it after the SSL-dependent prefix, and
     * getSSLAPI adds it after the https one.
     */
    public static final String MRGS_PUB_API = "pub/api.php";

    public static final String MRGS_GEO_API = "country2";
    public static final String MRGS_OAUTH_API = "oauth/token/";
    public static final String MRGS_PUB_COMPLIANCE_INFO_API = "pub/projectComplianceInfo.php";
    public static final String MRGS_GDPR_API = "pub/gdpr.php";
    /**
     * This is the default api host: MRGS_HOST with -api inserted before the first dot, which is
     * the same rule setHost applies to a custom host.
     */
    public static final String MRGS_API_HOST = "mrgs-api.my.games/";
    /**
     * Both link paths end in an open lang= query, so callers must append a language code to the
     * URL.
     */
    public static final String GDPR_TERMS_LINK_PATH = "pub/terms.php?lang=";
    public static final String GDPR_PRIVACY_LINK_PATH = "pub/privacy.php?lang=";

    public static final String kUserAgent = "MRGSHTTPRequest";

    public static final String J_APPSFLYER_ID = "appsflyerId";

    /**
     * The J_ constants are keys in request and response maps. J_ACTION, for example, is the GET
     * parameter MRGSLogRequest sets and also the field MRGSLogSender reads from a server reply.
     */
    public static final String J_USER_ID = "userId";
    public static final String J_USER_EMAIL = "email";
    public static final String J_DEVICE_ID = "deviceId";
    public static final String J_LANGUAGE = "language";
    public static final String J_COUNTRY = "country";
    public static final String J_MOB_TRACKING_ENABLED = "mobTrackingEnabled";
    public static final String J_IDFA = "idfa";
    public static final String J_IDFV = "idfv";
    public static final String J_DEVICE = "device";
    public static final String J_APP_VERSION = "appVersion";
    public static final String J_ERROR_TEXT = "errorText";

    public static final String J_PRODUCT_IDS = "productIds";
    public static final String J_PRODUCTS = "products";
    public static final String J_DATA = "data";
    public static final String J_PRODUCT_PARAMS = "productParams";
    public static final String J_PRODUCT_ID = "productId";
    public static final String J_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String J_TRANSACTION_ID = "transactionId";
    public static final String J_TRANSACTION_RECEIPT = "transactionReceipt";
    public static final String J_PRICE = "price";
    public static final String J_CURRENCY = "currency";
    public static final String J_TITLE = "title";
    public static final String J_DESCRIPTION = "description";
    public static final String J_IS_SUBSCRIPTION = "isSubscription";
    public static final String J_CUSTOM_PARAMS = "customParams";

    public static final String J_EVENT_REVENUE = "eventRevenue";
    public static final String J_EVENT_REVENUE_CURRENCY = "eventRevenueCurrency";
    public static final String J_AMOUNT = "amount";
    public static final String J_MEDIATION_NETWORK = "mediationNetwork";
    public static final String J_MONETIZATION_NETWORK = "monetizationNetwork";

    public static final String J_WINDOW_TITLE = "windowTitle";

    public static final String J_TOKEN = "token";
    public static final String J_SIGNATURE = "signature";
    public static final String J_RESPONSE = "response";
    public static final String J_SKU = "sku";

    public static final String ADVERTISING_TRACKING_ERROR_EVENT_NAME = "advertising_tracking_error";

    public static final String EVENT_NAME_SDK_SELF_DIAGNOSTIC = "mrgs_sdk_self_diagnostic";

    public static final String J_STATUS = "status";
    public static final String J_CREATE_TIME = "createTime";
    public static final String J_UUID = "uuid";
    public static final String J_USER = "user";

    public static final String J_PRODUCT_TYPE = "productType";
    public static final String QUANTITY = "quantity";

    /**
     * These event and email paths have no api/{app_id}/ prefix; makeEndpoint adds that prefix and
     * collapses any doubled slash.
     */
    public static final String PATH_EVENT_ADD_CHAT = "event/chat/add/";
    public static final String PATH_EMAIL_ADD = "email/add/";

    public static final String PATH_EVENT_STAT = "event/stat/";
    public static final String PATH_EVENT_CUSTOM = "event/custom/";

    public static final String PATH_EVENT_PROFILE_CUSTOM = "event/custom/profile/";

    public static final String PATH_EVENT_AGREEMENT_ACCEPTANCE = "event/agreementAcceptance/";

    public static final String PATH_EVENT_AD_REVENUE = "event/adRevenue/";
    public static final String PATH_EVENT_AD_LOADED = "event/loadedAdRevenue/";

    public static final String PATH_EVENT_REC_SYS_IN_GAME = "event/recsys/ingame/";

    public static final String ACTION_ONLINE = "online";

    public static final String ACTION_ADD_METRIC = "event_metrics_add";
    public static final String ACTION_APPLICATION_RUN = "applicationRun";
    public static final String ACTION_GOOGLE_ADD_PAYMENT = "payments_android_add";
    public static final String J_ACTION = "action";
    public static final String J_POST = "POST";

    public static final String J_NEED_HOLD = "needHold";

    /**
     * This must match the token written into every api/{app_id}/ template exactly, because
     * String.replace substitutes only exact occurrences.
     */
    public static final String PLACEHOLDER_APP_ID = "{app_id}";

    public static final String GOOGLE_SIGNATURE = "GOOGLE_SIGNATURE";
    public static final String GOOGLE_DATA = "GOOGLE_DATA";
    public static final String GOOGLE_ITEM = "GOOGLE_ITEM";
    public static final String ONESTORE_ITEM = "ONESTORE_ITEM";
    public static final String SAMSUNG_ITEM = "SAMSUNG_ITEM";
    public static final String HUAWEI_ITEM = "HUAWEI_ITEM";

    //  Send to server constant
    public static final String J_SENDING_PARAMS = "SENDING_PARAMS";

    public static final String BILLING_ACTION_CHECK = "BankCheckReceipt";
    public static final String BILLING_ACTION_FINISH = "BankFinishReceipt";

    /**
     * The private constructor keeps this class a holder of static members only.
     */
    private MRGSDefine() {
    }


    public static final int[] SERVER_ENCRYPT = {};

    // Decodes an array by XOR-ing each element with (index + 0x27)
    public static String show_encript_string(int[] code) {
        String decode = "";

        for (int i = 0; i < code.length; i++) {
            // The char cast keeps the low 16 bits of each XOR result, so the output has exactly
            // one character per array element.
            decode += (char) (code[i] ^ (i + 0x27));
        }
        return decode;
    }

    public static final int[] SERVER_ENCRYPT_IN = {};

    public static final int[] ENCRIPT_BUFFER = {};

    public static final int[] PASTEBOARD_ENCRYPT_APPLICATIONS = {};

    public static final int[] PASTEBOARD_ENCRYPT_USERS = {};

    public static final int[] PASTEBOARD_ENCRYPT_USERS_DATA = {};

    public static final int[] LOGSERVICE_PASSWORD_KEY = {};

}
