/*
 * Fetches the profile of the user who owns a given access token from the MRGS auth endpoint and
 * hands it to a UserCallback. The constructor formats the request URL once; getUser runs
 * executeRequest from the task passed to MRGSThreadUtil.invokeInBackground and turns the "user"
 * object of the JSON body into an MRGSUser via ParseUtils.parseUser. executeRequest returns either
 * the raw body or an MRGSError, covering no network, non-200 status, timeout, an "error" key in a
 * 200 body, and thrown exceptions.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import java.net.HttpURLConnection;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

public class UserRequest {
  /**
   * Slots in order: MRGS host prefix, mrgs id, access token, optional "&dev_env=1", then "&host="
   * with the given host.
   */
  private static final String BASE_PATH = "%spub/mygamesauth.php?" +
      "mrgs_id=%s" +
      "&access_token=%s" +
      "%s" +
      "%s";

  private static final String J_USER = "user";

  private final String path;

  public UserRequest(@NonNull final String mrgsId, @NonNull final String accessToken,
                     @NonNull final String host, final boolean shouldUseDevEnv) {
    final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

    final String debugVar = shouldUseDevEnv ? "&dev_env=1" : "";
    final String hostVar = "&host=" + host;

    // For example, with the dev flag off the query ends "...&access_token=<token>&host=<host>".
    this.path = String.format(
        BASE_PATH,
        service.getHost().getMRGSHost(),
        mrgsId,
        accessToken,
        debugVar,
        hostVar);
  }

  public void getUser(@NonNull final MRGSAuthentication.UserCallback callback) {
    MRGSThreadUtil.invokeInBackground(() -> {
      MRGSPair<String, MRGSError> pair = executeRequest();
      if (!MRGSStringUtils.isEmpty(pair.first)) {
        MRGSMap response = MRGSJson.mapWithString(pair.first);
        // An unparseable body becomes an empty map, so it fails the user check below with "Can not
        // get user info from request".
        if (response == null) {
          response = new MRGSMap();
        }
        MRGSMap userMap = (MRGSMap) response.get(J_USER, new MRGSMap());
        // A successful HTTP response without a non-empty "user" object is still reported as an
        // error, and the early return keeps onSuccess from also firing.
        if(userMap == null || userMap.isEmpty()) {
          callback.onError(AuthErrors.apiError("Can not get user info from request"));
          return;
        }
        MRGSUser user = ParseUtils.parseUser(userMap);
        callback.onSuccess(user);
      } else if (pair.second != null) {
        callback.onError(pair.second);
      }
    });
  }

  @NonNull
  private MRGSPair<String, MRGSError> executeRequest() {
    int reachability = MRGSDevice.getInstance().getReachability();
    // Zero or negative reachability counts as offline, and no request is sent.
    if (reachability <= 0) {
      return new MRGSPair<>(null, AuthErrors.noInternetConnection());
    }
    try {
      MRGSRestClient client = createRequest();
      client.Execute(MRGSRestClient.RequestMethod.POST);
      if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
        final String data = client.getResponse();
        if (!MRGSStringUtils.isEmpty(data)) {
          // The server may signal failure with status 200 and an "error" field, so the body is
          // checked before being treated as data.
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
      // Any exception during the request becomes an API error with the exception message.
      return new MRGSPair<>(null, AuthErrors.apiError(t.getMessage()));
    }
  }

  @NonNull
  private MRGSRestClient createRequest() {
    MRGSRestClient client = new MRGSRestClient(path);
    client.setConnectionTimeout(30000);
    client.setSocketTimeout(30000);
    return client;
  }

  private Optional<MRGSError> tryParseAsError(final String data) {
    // Returns empty when the body is not a JSON object or has no "error" key, letting getUser
    // decide what to do with it.
    MRGSMap response = MRGSJson.mapWithString(data);
    if (response != null && response.containsKey("error")) {
      String error = (String) response.get("error");
      return Optional.of(AuthErrors.apiError(error));
    }
    return Optional.empty();
  }
}
