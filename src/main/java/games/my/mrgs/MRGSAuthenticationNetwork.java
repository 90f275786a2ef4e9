/*
 * Pairs each sign-in network with an integer code and a text id, and looks a network up by either
 * one. Both lookups scan all constants in declaration order and throw IllegalArgumentException
 * when nothing matches. Codes and ids must therefore stay unique for a lookup to find the intended
 * network.
 */
package games.my.mrgs;

/**
 * The sign-in networks as the native engine numbers them (the int it passes to the social bridge
 * and gets back in its replies) and as the SDK names them (the social id of credentials and
 * tokens). MY_GAMES and AMAZON are two networks for the engine but one sign-in backend.
 */
public enum MRGSAuthenticationNetwork {
    /**
     * Codes run from 1 to 4, so 0 matches no network and fromInt(0) throws.
     */
    FACEBOOK(1, "facebook"),
    MY_GAMES(2, "mygames"),
    AMAZON(3, "amazon"),
    GOOGLE_GAMES(4, "google_sign_in");

    private final int value;
    private final String socialId;

    MRGSAuthenticationNetwork(int value, String socialId) {
        this.value = value;
        this.socialId = socialId;
    }

    /**
     * The engine's number of this network.
     */
    public int getValue() {
        return value;
    }

    /**
     * The network with the engine's number value.
     *
     * @throws IllegalArgumentException for a number no network has
     */
    public static MRGSAuthenticationNetwork fromInt(int value) {
        for (MRGSAuthenticationNetwork network : values()) {
            if (network.value == value) {
                return network;
            }
        }
        throw new IllegalArgumentException("Unknown authentication network: " + value);
    }

    /**
     * The network of an SDK social id ("facebook", "mygames", "google_sign_in", "amazon").
     *
     * @throws IllegalArgumentException for null or an id no network has
     */
    public static MRGSAuthenticationNetwork fromString(String socialId) {
        for (MRGSAuthenticationNetwork network : values()) {
            // Calling equals on the constant's own id means a null argument simply matches nothing
            // instead of throwing NullPointerException.
            if (network.socialId.equals(socialId)) {
                return network;
            }
        }
        throw new IllegalArgumentException("Unknown authentication network: " + socialId);
    }
}
