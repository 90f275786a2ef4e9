/*
 * Implements the two COPPA server calls. Each call checks the app id, builds its JSON body and
 * hands it to post. post signs the body, sends it asynchronously through TransferManager and
 * routes the answer to an AnswerReader. The reader parses the answer's "response" and either
 * passes it to the caller's Callback or fails it. Every failure, whether a missing app id, a bad
 * body, a transport error, a non-success status or a malformed answer, ends in the caller's
 * onFailure.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.coppa.internal.AppIdProvider;
import games.my.mrgs.coppa.internal.AppSecretProvider;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON body to api/{app_id}/email/create/ or api/{app_id}/email/check/ of the SDK's API
 * host, signed with the app secret: the query carries "t" (Unix time in seconds) and "hash", the
 * MD5 of body + t + secret. A successful answer holds its data under "response".
 */
public final class CoppaApiImpl implements CoppaApi {

    /**
     * JSON keys shared by the request bodies and the server's answers.
     */
    private static final String J_EMAIL = "email";
    private static final String J_LANGUAGE = "language";
    private static final String J_TOKEN = "token";
    private static final String J_TOKENS = "tokens";
    private static final String J_RESPONSE = "response";
    private static final String J_ERROR = "error";

    /**
     * The providers are read on every request, so a changed app id or secret takes effect on the
     * next call.
     */
    private final AppIdProvider appIdProvider;
    private final AppSecretProvider appSecretProvider;
    private final MRGSHost host;

    public CoppaApiImpl(@NonNull AppIdProvider appIdProvider,
                        @NonNull AppSecretProvider appSecretProvider,
                        @NonNull MRGSHost host) {
        this.appIdProvider = appIdProvider;
        this.appSecretProvider = appSecretProvider;
        this.host = host;
    }

    /**
     * Sends {"email", "language"}; the answer's "response" must be an object with a non-empty
     * "token".
     */
    @Override
    public void createEmail(@NonNull String email, @NonNull String language, @NonNull Callback<JSONObject> callback) {
        // Checked before any network work because the URL needs the app id; the caller is then
        // failed synchronously, on its own thread.
        final String appId = appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) {
            callback.onFailure(new IllegalStateException("COPPA app id is not set"));
            return;
        }
        final JSONObject body;
        try {
            body = new JSONObject().put(J_EMAIL, email).put(J_LANGUAGE, language);
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }
        post(host.createEmail(appId), body, new AnswerReader() {
            @Override
            public void read(JSONObject answer) throws JSONException, IOException {
                // getJSONObject throws when "response" is missing or is not an object; post's
                // catch turns that into fail.
                final JSONObject data = answer.getJSONObject(J_RESPONSE);
                // optString gives "" for a missing token, so a missing or empty token is raised as
                // an IOException and also ends in fail.
                if (MRGSStringUtils.isEmpty(data.optString(J_TOKEN))) {
                    throw new IOException("no token in the answer: " + answer);
                }
                callback.onSuccess(data);
            }

            @Override
            public void fail(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Sends {"tokens": [...]}; the answer's "response" must be a list.
     */
    @Override
    public void checkEmail(@NonNull List<String> tokens, @NonNull Callback<JSONArray> callback) {
        final String appId = appIdProvider.get();
        if (MRGSStringUtils.isEmpty(appId)) {
            callback.onFailure(new IllegalStateException("COPPA app id is not set"));
            return;
        }
        final JSONObject body;
        try {
            // The tokens keep their list order in the JSON array; an empty list is sent as [].
            body = new JSONObject().put(J_TOKENS, new JSONArray(tokens));
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }
        post(host.checkEmail(appId), body, new AnswerReader() {
            @Override
            public void read(JSONObject answer) throws JSONException {
                // A missing or non-array "response" throws here and ends in fail. Items are not
                // checked here; MRGSCheckEmailResult.from skips the ones that are not objects.
                callback.onSuccess(answer.getJSONArray(J_RESPONSE));
            }

            @Override
            public void fail(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    private void post(final String url, JSONObject body, final AnswerReader reader) {
        // The same string is hashed and sent, so the server hashes exactly the bytes it receives.
        final String text = body.toString();
        final String secret = appSecretProvider.get();
        final String time = String.valueOf(MRGS.timeUnix());
        // A null secret is hashed as empty, and the request is still sent. Example: the body
        // {"tokens":[]} at t=1000 hashes the string {"tokens":[]}1000 followed by the secret.
        final String hash = MRGS.md5(text + time + (secret == null ? "" : secret));
        // "?t=" is appended directly, so the host's URL must carry no query of its own.
        final HttpRequest request = new HttpRequest.Builder()
                .url(url + "?t=" + time + "&hash=" + hash)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, text))
                .build();
        MRGSLog.vp("CoppaApi: " + url + " " + text);
        // requestAsync returns at once; the reader is called later from one of the two methods
        // below.
        TransferManager.requestAsync(request, new games.my.mrgs.internal.api.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("CoppaApi: " + url + " failed: " + e);
                reader.fail(e);
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                final String answer = response.body();
                // An unsuccessful response fails with the response's text plus the server's
                // "error" field when there is one, for example "HTTP <response>: <error>".
                if (!response.isSuccessful()) {
                    MRGSLog.error("CoppaApi: " + url + " answered " + response + " " + answer);
                    reader.fail(new IOException("HTTP " + response + errorOf(answer)));
                    return;
                }
                MRGSLog.vp("CoppaApi: " + url + " answered " + answer);
                try {
                    // A body that is not a JSON object throws JSONException here and is failed the
                    // same way as a wrong shape.
                    reader.read(new JSONObject(answer));
                } catch (JSONException | IOException e) {
                    MRGSLog.error("CoppaApi: " + url + " gave an unreadable answer: " + answer, e);
                    reader.fail(e);
                }
            }
        });
    }

    /**
     * The server's "error" text of a failed answer, as ": text", or "" when there is none.
     */
    private static String errorOf(String answer) {
        // Only adds detail to a failure message, so any problem reading the body gives "" and does
        // not hide the HTTP failure.
        if (MRGSStringUtils.isEmpty(answer)) {
            return "";
        }
        try {
            final String error = new JSONObject(answer).optString(J_ERROR);
            return MRGSStringUtils.isEmpty(error) ? "" : ": " + error;
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Separates each call's answer handling from the shared transport in post. read throws to
     * report a bad answer, and post turns that into fail.
     */
    private interface AnswerReader {
        void read(JSONObject answer) throws JSONException, IOException;

        void fail(Exception e);
    }
}
