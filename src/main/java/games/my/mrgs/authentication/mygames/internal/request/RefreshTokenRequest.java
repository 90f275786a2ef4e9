/*
 * Exchanges a refresh token for a new access token through a POST to the MRGS auth endpoint, then
 * reports the result to an MRGSLoginCallback. The constructor builds the full request URL once;
 * getToken runs executeRequest from the task passed to MRGSThreadUtil.invokeInBackground, then
 * parses the JSON body into a "mygames" AuthToken and Credentials. executeRequest returns a pair
 * where exactly one side is set: the raw body on success, or an MRGSError for no network, HTTP
 * failure, timeout, an "error" key in the body, or any thrown exception. User data in the
 * response, if any, is attached to the credentials before onSuccess.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public class RefreshTokenRequest {
  /**
   * The slots are filled in order: MRGS host prefix, mrgs id, refresh token, the optional dev
   * flag, then the host parameter; the prefix is expected to end with a slash because none is
   * added before "pub".
   */
  private static final String BASE_PATH = "%spub/mygamesauth.php?" +
      "mrgs_id=%s" +
      "&refresh_token=%s" +
      "%s" +
      "%s";

  private static final String J_USER = "user";

  private final String path;

  public RefreshTokenRequest(@NonNull String mrgsId, @NonNull String refreshToken,
                             @NonNull String host, final boolean shouldUseDevEnv) {
    final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

    final String debugVar = shouldUseDevEnv ? "&dev_env=1" : "";
    final String hostVar = "&host=" + host;

    // With shouldUseDevEnv false the fourth slot is empty, so the query ends
    // "...&refresh_token=<token>&host=<host>"; with true, "&dev_env=1" sits between them.
    this.path = String.format(BASE_PATH,
        service.getHost().getMRGSHost(),
        mrgsId,
        refreshToken,
        debugVar,
        hostVar);
  }

  public void getToken(@NonNull final MRGSLoginCallback callback) {
    MRGSThreadUtil.invokeInBackground(() -> {
      MRGSPair<String, MRGSError> pair = executeRequest();
      // A non-empty first value means executeRequest already ruled out an error, so the second
      // check below does not fire in the same run.
      if (!MRGSStringUtils.isEmpty(pair.first)) {
        MRGSMap response = MRGSJson.mapWithString(pair.first);
        // Unparseable JSON becomes an empty map, so the defaults below apply and the request ends
        // in "Can not obtain token" instead of a null dereference.
        if (response == null) {
          response = new MRGSMap();
        }
        final String accessToken = (String) response.get("access_token", "");
        final String refreshToken = (String) response.get("refresh_token", "");
        final int expiresIn = (Integer) response.get("expires_in", 0);

        // All three fields must be usable; a missing field falls back to "" or 0 and fails this
        // check.
        if (MRGSStringUtils.isNotEmpty(accessToken) && MRGSStringUtils.isNotEmpty(refreshToken) && expiresIn > 0) {
          // The refresh token is kept as the token secret, and expiry is absolute: if
          // MRGS.timeUnix() returns 1000 and expires_in is 3600, the expiration date is 4600 in
          // the same unit.
          AuthToken authToken = AuthToken.builder("mygames")
              .withAccessToken(accessToken)
              .withTokenSecret(refreshToken)
              .withExpirationDate(MRGS.timeUnix() + expiresIn)
              .build();
          Credentials credentials = new Credentials("mygames");
          credentials.setAccessToken(authToken);
          // Must run before onSuccess so the callback sees the user, when present, inside the
          // credentials.
          updateUser(credentials, response);
          callback.onSuccess(credentials);
        } else {
          callback.onError(AuthErrors.apiError("Can not obtain token"));
        }
      }
      if (pair.second != null) {
        callback.onError(pair.second);
      }
    });
  }

  @NonNull
  private MRGSPair<String, MRGSError> executeRequest() {
    int reachability = MRGSDevice.getInstance().getReachability();
    // Zero or negative reachability is treated as offline, and no request is attempted.
    if (reachability <= 0) {
      return new MRGSPair<>(null, AuthErrors.noInternetConnection());
    }

    try {
      MRGSRestClient client = createRequest();
      client.Execute(MRGSRestClient.RequestMethod.POST);
      if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
        final String data = client.getResponse();
        if (!MRGSStringUtils.isEmpty(data)) {
          // A 200 response can still carry an "error" key, which is reported as an API error
          // rather than as data.
          Optional<MRGSError> error = tryParseAsError(data);
          if (error.isPresent()) {
            return new MRGSPair<>(null, error.get());
          }
          return new MRGSPair<>(data, null);
        }
        return new MRGSPair<>(null, AuthErrors.apiError("Data is empty"));
      } else {
        if (client.isTimeout()) {
          return new MRGSPair<>(null, AuthErrors.timeoutError());
        } else {
          return new MRGSPair<>(null, new MRGSError(client.getResponseCode(), "HTTP Response error"));
        }
      }
    } catch (Throwable t) {
      // Any exception from building, sending or reading the request is turned into an API error
      // carrying its message.
      return new MRGSPair<>(null, AuthErrors.apiError(t.getMessage()));
    }
  }

  @NonNull
  private MRGSRestClient createRequest() {
    MRGSRestClient client = new MRGSRestClient(path);
    // Both the connect and socket timeouts are 30000, which MRGSRestClient takes as milliseconds
    // if it follows the usual Java convention.
    client.setConnectionTimeout(30000);
    client.setSocketTimeout(30000);
    return client;
  }

  private Optional<MRGSError> tryParseAsError(final String data) {
    // Returns empty both when the body is not a JSON object and when it has no "error" key; in the
    // first case getToken later fails with "Can not obtain token".
    MRGSMap response = MRGSJson.mapWithString(data);
    if (response != null && response.containsKey("error")) {
      String error = (String) response.get("error");
      return Optional.of(AuthErrors.apiError(error));
    }
    return Optional.empty();
  }

  @SuppressWarnings("unchecked")
  private void updateUser(final MRGSCredentials credentials, final MRGSMap response) {
    MRGSMap userMap = (MRGSMap) response.get(J_USER, new MRGSMap());
    // Credentials keep only the token when "user" is absent or empty.
    if (userMap != null && !userMap.isEmpty()) {
      MRGSUser user = ParseUtils.parseUser(userMap);
      ((Credentials) credentials).setUser(user);
    }
  }
}
