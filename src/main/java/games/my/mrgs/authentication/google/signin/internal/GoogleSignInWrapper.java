/*
 * Acts as a stable MRGSGoogleSignIn whose every method forwards to a replaceable delegate. The
 * delegate starts as GoogleSignInFake, and setBase swaps in the real implementation once
 * MRGSGoogleSignInModule.init finds configuration. Because base is read on each call, calls made
 * before setBase reach the fake and later calls reach the new delegate. Achievement and
 * leaderboard objects returned earlier still belong to whichever delegate produced them.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class GoogleSignInWrapper extends MRGSGoogleSignIn
{
    /**
     * Default delegate that handles calls until setBase runs.
     */
    private MRGSGoogleSignIn base = new GoogleSignInFake();

    /**
     * Replaces the delegate for all later calls; MRGSGoogleSignInModule.init calls it with a
     * GoogleSignInImpl.
     */
    public void setBase(@NonNull MRGSGoogleSignIn pluginService)
    {
        base = pluginService;
    }

    @Override
    public String getSocialId()
    {
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback clb)
    {
        base.login(clb);
    }

    @Override
    public void login(List<String> additionalScopes, @NonNull MRGSLoginCallback clb)
    {
        base.login(additionalScopes, clb);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback clb)
    {
        base.login(activity, clb);
    }

    @Override
    public void login(@NonNull Activity activity, List<String> additionalScopes, @NonNull MRGSLoginCallback clb)
    {
        base.login(activity, additionalScopes, clb);
    }

    @Override
    public void logout()
    {
        base.logout();
    }

    @Override
    public boolean isLoggedIn()
    {
        return base.isLoggedIn();
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> callback)
    {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback)
    {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback cb)
    {
        base.getUserAvatar(user, cb);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback cb)
    {
        base.getUserAvatar(user, width, height, cb);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener)
    {
        base.setOnExternalLogoutListener(onExternalLogoutListener);
    }

    @Override
    public MRGSAchievements getAchievements()
    {
        // Fetched from the current delegate on each call, so callers should re-fetch after setBase
        // rather than keep an earlier result.
        return base.getAchievements();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards()
    {
        return base.getLeaderBoards();
    }
}
