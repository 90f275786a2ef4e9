/*
 * Holds MyGames authentication settings: a required client id that the static init factory checks
 * is non-empty, plus a host and a development-environment flag set afterwards through setters. The
 * package-private constructors do no check, so init is the public entry point. copy goes through
 * the copy constructor, so setter calls on the copy leave the original unchanged.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSMyGamesAuthParams implements MRGSModuleParams {

    private final String clientId;
    /**
     * Package access lets same-package code set host without setHost; it stays null until set.
     */
    String host;
    private boolean isDevEnvironment;

    MRGSMyGamesAuthParams(final String clientId) {
        this.clientId = clientId;
    }

    MRGSMyGamesAuthParams(MRGSMyGamesAuthParams params) {
        this.clientId = params.clientId;
        this.host = params.host;
        this.isDevEnvironment = params.isDevEnvironment;
    }

    public static MRGSMyGamesAuthParams init(String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
        return new MRGSMyGamesAuthParams(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        isDevEnvironment = devEnvironment;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{" +
                "clientId='" + clientId + '\'' +
                ", host=" + host +
                ", isDevEnvironment=" + isDevEnvironment +
                '}';
    }

    @Override
    public MRGSMyGamesAuthParams copy() {
        return new MRGSMyGamesAuthParams(this);
    }
}
