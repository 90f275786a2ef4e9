/*
 * No callback here reaches native code. Each one records its name with its arguments described by
 * NativeArgs and returns, so the results are read from NativeCalls.
 */
package engine;

import com.my.mcsocial.MCSocialCpp;
import com.my.mcsocial.MCSocialException;
import com.my.mcsocial.MRGSAuthInfo;

import games.my.mrgs.authentication.MRGSAchievements.MRGSAchievement;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSLeaderboard;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: receives the social bridge's results (sign-in, users, friends, game services,
 * posts, invites, groups).
 */
@Implements(MCSocialCpp.class)
public class ShadowMCSocialCpp {

    @Implementation
    protected static void onLoginSuccess(int socialId) {
        NativeArgs.record("onLoginSuccess", socialId);
    }

    @Implementation
    protected static void onLoginError(int socialId, MCSocialException error) {
        NativeArgs.record("onLoginError", socialId, error);
    }

    @Implementation
    protected static void onGetAuthInfoCallback(MRGSAuthInfo info, int socialId) {
        NativeArgs.record("onGetAuthInfoCallback", info, socialId);
    }

    @Implementation
    protected static void onUserSuccess(int socialId, MRGSUser mcsUser) {
        NativeArgs.record("onUserSuccess", socialId, mcsUser);
    }

    @Implementation
    protected static void onUserError(int socialId, MCSocialException error) {
        NativeArgs.record("onUserError", socialId, error);
    }

    @Implementation
    protected static void onCurrentUserSuccess(int socialId, MRGSUser mcsUser) {
        NativeArgs.record("onCurrentUserSuccess", socialId, mcsUser);
    }

    @Implementation
    protected static void onCurrentUserError(int socialId, MCSocialException error) {
        NativeArgs.record("onCurrentUserError", socialId, error);
    }

    @Implementation
    protected static void onGetAccountPermissionResult(boolean isGranted, int socialId) {
        NativeArgs.record("onGetAccountPermissionResult", isGranted, socialId);
    }

    @Implementation
    protected static void onIsGooglePlayLoggedInCallback(boolean isLoggedIn) {
        NativeArgs.record("onIsGooglePlayLoggedInCallback", isLoggedIn);
    }

    @Implementation
    protected static void onGamesAchievementListSuccess(List<MRGSAchievement> list) {
        NativeArgs.record("onGamesAchievementListSuccess", list);
    }

    @Implementation
    protected static void onGamesAchievementListError(MCSocialException error) {
        NativeArgs.record("onGamesAchievementListError", error);
    }

    @Implementation
    protected static void onGamesAchievementActionSuccess(int action, String achievementId) {
        NativeArgs.record("onGamesAchievementActionSuccess", action, achievementId);
    }

    @Implementation
    protected static void onGamesAchievementActionError(int action, String achievementId, MCSocialException error) {
        NativeArgs.record("onGamesAchievementActionError", action, achievementId, error);
    }

    @Implementation
    protected static void onGamesLeaderboardListSuccess(List<MRGSLeaderboard> leaderboards) {
        NativeArgs.record("onGamesLeaderboardListSuccess", leaderboards);
    }

    @Implementation
    protected static void onGamesLeaderboardListError(MCSocialException error) {
        NativeArgs.record("onGamesLeaderboardListError", error);
    }

    @Implementation
    protected static void onGamesCurrentPlayerScoreSuccess(MRGSScore value, int networkId) {
        NativeArgs.record("onGamesCurrentPlayerScoreSuccess", value, networkId);
    }

    @Implementation
    protected static void onGamesCurrentPlayerScoreError(MCSocialException error) {
        NativeArgs.record("onGamesCurrentPlayerScoreError", error);
    }

    @Implementation
    protected static void onGamesSubmitScoreSuccess(String leaderboardId, long score) {
        NativeArgs.record("onGamesSubmitScoreSuccess", leaderboardId, score);
    }

    @Implementation
    protected static void onGamesSubmitScoreError(String leaderboardId, long score, MCSocialException error) {
        NativeArgs.record("onGamesSubmitScoreError", leaderboardId, score, error);
    }

    @Implementation
    protected static void onGamesScoreListSuccess(String leaderboardId, int type, List<MRGSScore> list, String cursor, int networkId) {
        NativeArgs.record("onGamesScoreListSuccess", leaderboardId, type, list, cursor, networkId);
    }

    @Implementation
    protected static void onGamesScoreListError(String leaderboardId, int type, MCSocialException error) {
        NativeArgs.record("onGamesScoreListError", leaderboardId, type, error);
    }

    @Implementation
    protected static void onFriendsIdsSuccess(int socialId, List<String> mcsFriendsIds) {
        NativeArgs.record("onFriendsIdsSuccess", socialId, mcsFriendsIds);
    }

    @Implementation
    protected static void onFriendsIdsError(int socialId, MCSocialException error) {
        NativeArgs.record("onFriendsIdsError", socialId, error);
    }

    @Implementation
    protected static void onFacebookOpenGraphError(MCSocialException ex) {
        NativeArgs.record("onFacebookOpenGraphError", ex);
    }

    @Implementation
    protected static void onFacebookOpenGraphSuccess(String postId) {
        NativeArgs.record("onFacebookOpenGraphSuccess", postId);
    }

    @Implementation
    protected static void onPostError(int socialId, MCSocialException ex) {
        NativeArgs.record("onPostError", socialId, ex);
    }

    @Implementation
    protected static void onPostSuccess(int socialId, String postId) {
        NativeArgs.record("onPostSuccess", socialId, postId);
    }

    @Implementation
    protected static void onPostDialogError(int socialId, MCSocialException ex) {
        NativeArgs.record("onPostDialogError", socialId, ex);
    }

    @Implementation
    protected static void onPostDialogSuccess(int socialId, String postId) {
        NativeArgs.record("onPostDialogSuccess", socialId, postId);
    }

    @Implementation
    protected static void onInviteError(int socialId, MCSocialException ex) {
        NativeArgs.record("onInviteError", socialId, ex);
    }

    @Implementation
    protected static void onInviteSuccess(int socialId, String title, List<String> mcsRequestIds) {
        NativeArgs.record("onInviteSuccess", socialId, title, mcsRequestIds);
    }

    @Implementation
    protected static void onJointGroupError(int socialId, String groupId, MCSocialException ex) {
        NativeArgs.record("onJointGroupError", socialId, groupId, ex);
    }

    @Implementation
    protected static void onJointGroupSuccess(int socialId, String groupId) {
        NativeArgs.record("onJointGroupSuccess", socialId, groupId);
    }

    @Implementation
    protected static void onLeaveGroupError(int socialId, String groupId, MCSocialException ex) {
        NativeArgs.record("onLeaveGroupError", socialId, groupId, ex);
    }

    @Implementation
    protected static void onLeaveGroupSuccess(int socialId, String groupId) {
        NativeArgs.record("onLeaveGroupSuccess", socialId, groupId);
    }

    @Implementation
    protected static void onIsGroupMemberCallback(int socialId, String groupId, boolean isMember) {
        NativeArgs.record("onIsGroupMemberCallback", socialId, groupId, isMember);
    }

    @Implementation
    protected static void onIsGroupMemberError(int socialId, String groupId, MCSocialException ex) {
        NativeArgs.record("onIsGroupMemberError", socialId, groupId, ex);
    }

    @Implementation
    protected static void onUsersError(int socialId, MCSocialException ex) {
        NativeArgs.record("onUsersError", socialId, ex);
    }

    @Implementation
    protected static void onTwitterIdsError(boolean isFriends, MCSocialException ex) {
        NativeArgs.record("onTwitterIdsError", isFriends, ex);
    }

    @Implementation
    protected static void onTwitterIdsSuccess(boolean isFriendsIds, List<String> ids) {
        NativeArgs.record("onTwitterIdsSuccess", isFriendsIds, ids);
    }
}
