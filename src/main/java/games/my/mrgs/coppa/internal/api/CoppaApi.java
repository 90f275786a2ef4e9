package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK server's COPPA calls: asking a parent's confirmation by e-mail and checking it.
 */
public interface CoppaApi {

    /**
     * Asks the server to mail a confirmation request to a parent's address, written in the given
     * language. The data is {"email", "token"}: the address and the request's token.
     */
    void createEmail(@NonNull String email, @NonNull String language, @NonNull Callback<JSONObject> callback);

    /**
     * Asks the state of the requests with these tokens. The data is a list of
     * {"token", "valid", "proceeded"}.
     */
    void checkEmail(@NonNull List<String> tokens, @NonNull Callback<JSONArray> callback);
}
