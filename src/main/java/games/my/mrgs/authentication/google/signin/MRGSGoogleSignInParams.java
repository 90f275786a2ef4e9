package games.my.mrgs.authentication.google.signin;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * GoogleSignIn client parameters.
 */
public class MRGSGoogleSignInParams implements MRGSModuleParams {

    /**
     * Get server_client_id from https://console.developers.google.com/.
     * Before generating the service key, you will need to configure the oAuth Consent Screen.
     */
    @NonNull
    private final String clientId;

    /**
     * The type of the login.
     * Default value: {@link LoginType#TOKEN}
     */
    @NonNull
    private LoginType loginType = LoginType.TOKEN;

    /**
     * The type of the sign in options.
     * Default value: {@link SignInOptions#GAMES_SIGN_IN}
     */
    @NonNull
    private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

    /**
     * Creates new instance of {@link MRGSGoogleSignInParams} with provided clientId.
     *
     * @param clientId Get server_client_id from https://console.developers.google.com/
     * @return return new instance of {@link MRGSGoogleSignInParams}.
     */
    @NonNull
    public static MRGSGoogleSignInParams init(@NonNull String clientId) {
        // Rejects a null or empty client id up front, so every instance built through this factory
        // holds a non-empty id.
        Preconditions.checkStringNotEmpty(clientId, "GoogleSignIn clientId cannot be null or empty");

        return new MRGSGoogleSignInParams(clientId);
    }

    /**
     * Copy constructor.
     *
     * @param params previous instance of {@code MRGSGoogleSignInParams} to copy
     */
    MRGSGoogleSignInParams(@NonNull MRGSGoogleSignInParams params) {
        // Enum values and the string are immutable, so copying the references gives an independent
        // copy of the settings.
        clientId = params.clientId;
        loginType = params.loginType;
        signInOptions = params.signInOptions;
    }

    /**
     * Creates new {@link MRGSGoogleSignInParams} with default parameters.
     */
    MRGSGoogleSignInParams(@NonNull String clientId) {
        // Login type and sign-in options keep their field defaults, TOKEN and GAMES_SIGN_IN.
        this.clientId = clientId;
    }

    /**
     * The clientId is provided by google developers console.
     *
     * @return client identifier.
     */
    @NonNull
    public String getClientId() {
        return clientId;
    }

    /**
     * Provides information about login type.
     *
     * @return login type. {@link LoginType#TOKEN} by default.
     */
    @NonNull
    public LoginType getLoginType() {
        return loginType;
    }

    /**
     * Sets login type.
     *
     * @param loginType login type.
     */
    public void setLoginType(@NonNull LoginType loginType) {
        // This checks the current signInOptions field rather than the argument, so a null
        // loginType passes this check and is stored.
        Preconditions.checkNotNull(signInOptions, "LoginType cannot be null");

        this.loginType = loginType;
    }

    /**
     * Provides information about sign in options.
     *
     * @return sign in options. {@link SignInOptions#GAMES_SIGN_IN} by default.
     */
    @NonNull
    public SignInOptions getSignInOptions() {
        return signInOptions;
    }

    /**
     * Sets sign in options.
     *
     * @param signInOptions sign in options.
     */
    public void setSignInOptions(@NonNull SignInOptions signInOptions) {
        Preconditions.checkNotNull(signInOptions, "SignInOptions cannot be null");

        this.signInOptions = signInOptions;
    }

    /**
     * Returns a fresh copy, so later setter calls on this object do not change the copy.
     */
    @NonNull
    @Override
    public MRGSGoogleSignInParams copy() {
        return new MRGSGoogleSignInParams(this);
    }

    @Override
    public String toString() {
        // The client id appears in full in this text, and the diagnostic settings info reuses it.
        return "MRGSGoogleSignInParams{" +
                "clientId='" + clientId + '\'' +
                ", loginType=" + loginType +
                ", signInOptions=" + signInOptions +
                '}';
    }

    public enum LoginType {
        /**
         * Login with an access token.
         */
        TOKEN,
        /**
         * Login with a server auth code.
         */
        SERVER_AUTH_CODE
    }

    public enum SignInOptions {
        /**
         * Only SignIn process.
         */
        SIGN_IN,
        /**
         * SignIn with GoogleGames.
         */
        GAMES_SIGN_IN
    }
}
