/*
 * Collects the authentication module's integration state for the diagnostic report. setParams and
 * myGamesInitialized record local setup, and onIntegrationResult records the server's verdict on
 * the client id. The four overridden methods render these fields as text. The client-id flag stays
 * null, shown as "unknown", until a response containing it arrives.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class AuthDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthentication";

    static final String J_MY_GAMES_CLIENT_ID_INVALID = "invalid_mygames_client_id";

    /**
     * Tri-state: null means not yet checked, true means valid, false means invalid.
     */
    private Boolean isMyGamesClientIdValid;
    private MRGSMyGamesAuthParams myGamesParams;

    private boolean isMyGamesInitialized;

    private AuthDiagnostic() {
    }

    public void setParams(@Nullable MRGSMyGamesAuthParams params) {
        myGamesParams = params;
    }

    public void myGamesInitialized() {
        isMyGamesInitialized = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        final StringBuilder result = new StringBuilder();
        result.append(TAG).append("{\n");
        result.append("\tisEnabled: true\n");

        result.append("\tMRGSMyGames: ").append("{\n");
        // "Enabled" is inferred only from whether params were set, so passing null to setParams
        // reports MyGames as disabled.
        result.append("\t\tisEnabled: ").append(myGamesParams != null).append("\n");
        result.append("\t\tisInitialized: ").append(isMyGamesInitialized).append("\n");
        result.append("\t\tisMyGamesClientIdValid: ").append(isMyGamesClientIdValid != null ? isMyGamesClientIdValid : "unknown").append("\n");
        result.append("\t}");

        result.append("\n}");
        return result.toString();
    }

    @NonNull
    @Override
    public String getRecommendations() {
        StringBuilder result = new StringBuilder();

        // The null check comes first, so the else branch only unboxes a non-null flag. Without
        // params, neither message is added and the result is the empty string.
        if (myGamesParams != null && isMyGamesClientIdValid == null) {
            result.append("MRGSMyGames: Couldn't validate client id. ").append("Make sure you have a stable internet connection and try aging.\n");
        } else if (myGamesParams != null && !isMyGamesClientIdValid) {
            result.append("MyGames client id is incorrect. ").append("Please get valid one at mrgs.my.games in app setting view in integrations section.\n");
        }

        return result.toString();
    }

    @Override
    public boolean hasSettings() {
        return myGamesParams != null;
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        final StringBuilder result = new StringBuilder();
        if (myGamesParams != null) {
            result.append(myGamesParams.toString());
        }
        return result.toString();
    }

    void onIntegrationResult(@NonNull final MRGSMap response) {
        // The flag may arrive as a Boolean or an Integer. For an Integer, 0 means valid and any
        // other number means invalid; for example, 1 sets false. A missing key or any other type
        // leaves the previous value unchanged.
        final Object clientIdInvalid = response.get(J_MY_GAMES_CLIENT_ID_INVALID, null);
        if (clientIdInvalid instanceof Boolean) {
            isMyGamesClientIdValid = !((Boolean) clientIdInvalid);
        } else if (clientIdInvalid instanceof Integer) {
            isMyGamesClientIdValid = ((Integer) response.get(J_MY_GAMES_CLIENT_ID_INVALID, 0)) == 0;
        }
    }
}
