/*
 * Serves as the object MRGSMyGames.getInstance returns, forwarding every MRGSMyGames call to a
 * replaceable base. The base starts as MyGamesFake, and setBase swaps in a configured
 * implementation. The extra methods outside the abstract API reach MyGamesImpl only when the base
 * is one. Otherwise they fall back to an empty host, a no-op or a null token.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Delegates to MyGamesFake until a configured implementation is set via {@link #setBase(MRGSMyGames)}.
 */
public final class MyGamesWrapper extends MRGSMyGames {

    /**
     * Starts as the fake, so calls made before configuration log and return defaults instead of
     * throwing.
     */
    @NonNull
    private MRGSMyGames base = new MyGamesFake();

    public void setBase(@NonNull MRGSMyGames base) {
        // Replaces the base outright. Settings given to the previous base, such as the fake's
        // brand flag, are not carried over, so configure after this call.
        this.base = base;
    }

    @NonNull
    public String getHost() {
        // Returns "" when not configured, since the fake has no host.
        return base instanceof MyGamesImpl ? ((MyGamesImpl) base).getHost() : "";
    }

    @SuppressWarnings("unused")
    public void setLocalisationEnabled(boolean enabled) {
        // Silently ignored before a MyGamesImpl is set, so localization must be enabled
        // afterwards.
        if (base instanceof MyGamesImpl) {
            ((MyGamesImpl) base).setLocalisationEnabled(enabled);
        }
    }

    @Override
    @NonNull
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        base.login(callback);
    }

    @Override
    public void login(@NonNull List<String> permissions, MRGSLoginCallback callback) {
        base.login(permissions, callback);
    }

    @Override
    public void login(@Nullable Activity activity, MRGSLoginCallback callback) {
        base.login(activity, callback);
    }

    @Override
    public void login(@Nullable Activity activity, @NonNull List<String> permissions, MRGSLoginCallback callback) {
        base.login(activity, permissions, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Nullable
    public MRGSAccessToken getAccessToken() {
        // Cached token without refresh; null both when logged out and before configuration.
        return base instanceof MyGamesImpl ? ((MyGamesImpl) base).getAccessToken() : null;
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        // Unlike the method above, this reaches the fake too, whose consumer gets a not-logged-in
        // error.
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        // The listener is held by the current base, so one set before setBase is lost with the
        // fake.
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public void setHideBrandOccurrences(boolean flag) {
        base.setHideBrandOccurrences(flag);
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return base.shouldHideBrandOccurrences();
    }

    @Override
    public void setPrimaryNetwork(@Nullable String network) {
        base.setPrimaryNetwork(network);
    }

    @Override
    public void setExcludedNetworks(@NonNull List<String> networks) {
        base.setExcludedNetworks(networks);
    }

    @Override
    public void setIgnoreCachedSession(boolean ignoreCachedSession) {
        base.setIgnoreCachedSession(ignoreCachedSession);
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        return base.shouldIgnoreCachedSession();
    }
}
