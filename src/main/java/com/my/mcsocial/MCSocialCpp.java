/*
 * Connects native game code to the MRGS authentication SDK on Android. Static entry points take a
 * numeric network id or Google Play Games parameters, move onto the main thread through
 * invokeUiThreadIfNeeded, and call MRGSMyGames, MRGSFacebook or MRGSGoogleSignIn. SDK results come
 * back through small callback classes that turn errors into MCSocialException and pass results to
 * native methods, mostly through threadHelper so the host can choose the delivery thread. Most
 * entry points return at once and report only through those native callbacks; logout and
 * getAuthInfo instead block the caller. Score-list results are stored under a random cursor string
 * in a shared map, so gamesGetMoreScores can later fetch further pages of the same leaderboard.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookSdk;

import games.my.mrgs.MRGSAuthenticationNetwork;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAchievements.MRGSAchievement;
import games.my.mrgs.authentication.MRGSAchievements.MRGSAchievementListCallback;
import games.my.mrgs.authentication.MRGSAchievements.MRGSShowAchievementsCallback;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSGetScoreCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSLeaderboard;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSLeaderboardListCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSShowLeaderboardCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSSubmitScoreCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class MCSocialCpp {
    static final String LOG_TAG = "MCSocialCpp.log";

    /**
     * The default helper runs the callback inline, on whatever thread the SDK used to deliver its
     * result. It is public and non-final, so the host can replace it before any request is made to
     * deliver native callbacks on the thread the native side expects. A replacement must
     * eventually run each Runnable, or the matching native callback never happens.
     */
    public static MCSocialThreadHelper threadHelper = new MCSocialThreadHelper() {
        @Override
        public void runOnNecessaryThread(final Runnable callback) {
            callback.run();
        }
    };

    /**
     * Passes MRGS login results to onLoginSuccess or onLoginError. socialId is the id the caller
     * asked for and is used for errors. On success the reported id is instead derived from the
     * credentials' own social id string, so it comes from the SDK result rather than from the
     * request.
     */
    private static class LoginCallback implements MRGSLoginCallback {
        final int socialId;

        LoginCallback(int socialId) {
            this.socialId = socialId;
        }

        @Override
        public void onSuccess(final MRGSCredentials credentials) {
            // The network id is derived twice from credentials.getSocialId(), once for this log
            // line and once inside the Runnable.
            Log.i(LOG_TAG, "OnLoginSuccess("
                    + MRGSAuthenticationNetwork.fromString(credentials.getSocialId()).getValue()
                    + ")");
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onLoginSuccess(MRGSAuthenticationNetwork.fromString(credentials.getSocialId()).getValue());
                }
            });
        }

        @Override
        public void onError(final MRGSError ex) {
            Log.i(LOG_TAG, "OnLoginError("
                    + socialId
                    + ") " + ex.toString());
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    // The error is wrapped with the requested socialId and the tag
                    // "LoginCallback", so the native side can tell which request failed.
                    onLoginError(socialId, MCSocialException.fromMRGSError(socialId, ex, "LoginCallback"));
                }
            });
        }
    }

    /**
     * One class serves both kinds of user lookup. mCurrentUser chooses between the current-user
     * pair of native callbacks and the plain user pair; socialId is echoed back in either case.
     */
    private static class UserCallback implements MRGSAuthentication.UserCallback {
        final boolean mCurrentUser;
        final int socialId;

        public UserCallback(final boolean currentUser, final int socialId) {
            mCurrentUser = currentUser;
            this.socialId = socialId;
        }

        @Override
        public void onSuccess(MRGSUser mrgsUser) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentUser) {
                        onCurrentUserSuccess(socialId, mrgsUser);
                    } else {
                        onUserSuccess(socialId, mrgsUser);
                    }
                }
            });
        }

        @Override
        public void onError(MRGSError ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentUser) {
                        onCurrentUserError(socialId, MCSocialException.fromMRGSError(socialId, ex, "UserCallback"));
                    } else {
                        onUserError(socialId, MCSocialException.fromMRGSError(socialId, ex, "UserCallback"));
                    }
                }
            });
        }
    }

    /**
     * Action codes are chosen by the caller of gamesAchievementAction and echoed back unchanged in
     * onGamesAchievementActionSuccess and onGamesAchievementActionError, so each result can be
     * matched to the kind of request that produced it.
     */
    private static final int ACHIEVEMENT_ACTION_UNLOCK = 1;
    private static final int ACHIEVEMENT_ACTION_REVEAL = 2;
    private static final int ACHIEVEMENT_ACTION_INCREMENT = 3;
    private static final int ACHIEVEMENT_ACTION_SET_STEPS = 4;
    /**
     * Holds only the action code; the achievement id comes back from the SDK in each callback.
     * Errors are tagged with the GOOGLE_GAMES network id, because the achievement calls here go
     * through MRGSGoogleSignIn.
     */
    private static class AchievementCallback implements MRGSAchievements.MRGSAchievementCallback {
        private final int mAction;

        AchievementCallback(final int action) {
            mAction = action;
        }

        @Override
        public void onSuccess(final String achievementId) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onGamesAchievementActionSuccess(mAction, achievementId);
                }
            });
        }

        @Override
        public void onError(final String achievementId, final MRGSError ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    // The context string includes the action code. For an increment it reads
                    // "AchievementCallback action=3".
                    onGamesAchievementActionError(mAction, achievementId, MCSocialException.fromMRGSError(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), ex, "AchievementCallback action=" + mAction + ""));
                }
            });
        }
    }

    /**
     * List types for gamesGetScores. The type is stored with each cursor, so later pages are
     * reported with the same type as the first request.
     */
    private static final int SCORE_LIST_TYPE_TOP = 1;
    private static final int SCORE_LIST_TYPE_PLAYER_CENTERED = 2;
    /**
     * Receives one page of scores. leaderboardId and type come from the request, because the SDK's
     * success callback supplies only the list.
     */
    private static class GetScoreListCallback implements MRGSLeaderBoards.MRGSGetScoreListCallback {
        private final String leaderboardId;
        private final int mType;

        GetScoreListCallback(final String leaderboardId,
                             final int type) {
            this.leaderboardId = leaderboardId;
            mType = type;
        }

        @Override
        public void onSuccess(final List<MRGSScore> scoreList) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    // Each successful page gets a new random cursor, so a page fetched through
                    // gamesGetMoreScores gets its own cursor rather than reusing the one it was
                    // requested with. The entry is stored before the native callback runs, so the
                    // native side can pass the cursor to gamesGetMoreScores immediately.
                    String cursor = UUID.randomUUID().toString();
                    mScoreListCursors.put(cursor, new ScoreListCursorInfo(leaderboardId, scoreList, mType));
                    onGamesScoreListSuccess(leaderboardId, mType, scoreList, cursor, MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue());
                }
            });
        }

        /**
         * This parameter shadows the field of the same name, so the error reports the leaderboard
         * id the SDK passes back.
         */
        @Override
        public void onError(final String leaderboardId, final MRGSError ex) {
            threadHelper.runOnNecessaryThread(new Runnable() {
                @Override
                public void run() {
                    onGamesScoreListError(leaderboardId, mType, MCSocialException.fromMRGSError(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), ex, "GetScoreListCallback"));
                }
            });
        }
    }

    /**
     * Shared by the score callbacks and gamesGetMoreScores. Hashtable synchronizes each single
     * call, which matters because entries are written on whatever thread threadHelper uses and
     * read on the thread calling gamesGetMoreScores. The containsKey check and the later get there
     * are two separate calls.
     */
    private static final Map<String, ScoreListCursorInfo> mScoreListCursors = new Hashtable<String, ScoreListCursorInfo>();

    /**
     * Holds what gamesGetMoreScores needs to repeat a request, namely the leaderboard id and the
     * list type. scoreList keeps the page that was returned with that cursor.
     */
    private static class ScoreListCursorInfo {
        String leaderboardId;
        List<MRGSScore> scoreList;
        int type;

        ScoreListCursorInfo(String leaderboardId, List<MRGSScore> scores, int type) {
            this.leaderboardId = leaderboardId;
            this.scoreList = scores;
            this.type = type;
        }
    }

    /**
     * Version string of this bridge itself, separate from the SDK versions reported below.
     */
    public static String getVersion() {
        return "5.0.4";
    }

    /**
     * Reads the version from the Facebook SDK at runtime.
     */
    public static String getFbSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    public static String getVkSDKVersion() {
        return "";
    }

    /**
     * Starts a login flow on the main thread and returns at once; the outcome arrives through
     * LoginCallback. Any Throwable, such as the IllegalArgumentException that fromInt throws for
     * an unknown id, is only logged. In that case the native side receives neither onLoginSuccess
     * nor onLoginError.
     */
    @SuppressWarnings("unused")
    public static void login(final int socialId) {
        Log.i(LOG_TAG, "login(" + socialId + ")");

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                try {
                    MRGSAuthenticationNetwork network = MRGSAuthenticationNetwork.fromInt(socialId);

                    MRGSAuthentication auth = getSocial(socialId);
                    switch (network) {
                        case FACEBOOK: {
                            // An existing Facebook session is reported at once, on the main thread
                            // and without threadHelper, instead of starting a new login.
                            if (auth.isLoggedIn()) {
                                onLoginSuccess(socialId);
                            } else {
                                // MRGSFacebook.getInstance() is the same backend that getSocial
                                // returns for FACEBOOK, so the session check and the login use one
                                // object.
                                MRGSFacebook.getInstance().login(MRGService.getInstance().getCurrentActivity(), new LoginCallback(socialId));
                            }
                            break;
                        }
                        default:
                            // Every other network logs in through the backend that getSocial
                            // chose, using the activity MRGService currently tracks.
                            auth.login(MRGService.getInstance().getCurrentActivity(), new LoginCallback(socialId));
                            break;
                    }
                } catch (Throwable t) {
                    Log.i(LOG_TAG, "Failed to login to social " + socialId);
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread and treats a null backend as logged out. There is
     * no catch here, so an unknown id lets the exception from fromInt propagate out of this
     * method.
     */
    public static boolean isLoggedIn(int socialId) {
        MRGSAuthentication auth = getSocial(socialId);

        return auth != null && auth.isLoggedIn();
    }

    /**
     * Blocks for at most one second while the backend logs out. On the main thread the Runnable
     * runs inline, so the latch is already at zero and await returns at once. From another thread
     * the call waits for the posted Runnable or the timeout, whichever comes first. A timeout or
     * an interruption simply returns, possibly with the logout still pending.
     */
    @SuppressWarnings("unused")
    public static void logout(final int socialId) {
        Log.i(LOG_TAG, "logout(" + socialId + ")");
        final CountDownLatch latch = new CountDownLatch(1);
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).logout();
                latch.countDown();
            }
        });
        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Looks up the token synchronously, blocking the calling thread until the SDK calls back. The
     * FutureTask wraps a no-op, so done.run() only marks it finished and done.get() waits for
     * that. A completed get also makes the write to res[0] visible on this thread. A missing token
     * yields an empty MRGSAuthInfo rather than null; res[0] stays null only if the wait is
     * interrupted.
     */
    @SuppressWarnings("unused")
    public static MRGSAuthInfo getAuthInfo(final int socialId) {
        Log.i(LOG_TAG, "getAuthInfo(" + socialId + ")");
        final FutureTask<Object> done = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, new Object());
        // A one-element array lets the anonymous callback set the value that the outer method
        // returns.
        final MRGSAuthInfo[] res = new MRGSAuthInfo[1];
        getSocial(socialId).getAccessToken(new BiConsumer<MRGSAccessToken, MRGSError>() {
            @Override
            public void accept(MRGSAccessToken tokenInfo, MRGSError ex) {
                if (tokenInfo != null) {
                    res[0] = MRGSAuthInfo.FromMRGSAccessToken(tokenInfo);
                } else {
                    res[0] = new MRGSAuthInfo();
                }
                done.run();
            }
        });
        try {
            try {
                done.get();
            } catch (ExecutionException e) {
                Log.e(LOG_TAG, "getAuthInfo Error: " + e);
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "getAuthInfo Error: " + e);
            e.printStackTrace();
        }
        return res[0];
    }

    /**
     * The result goes to onCurrentUserSuccess or onCurrentUserError, through a UserCallback
     * created with currentUser set to true.
     */
    @SuppressWarnings("unused")
    public static void getCurrentUser(final int socialId) {
        Log.i(LOG_TAG, "getCurrentUser(" + socialId + ")");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                getSocial(socialId).getCurrentUser(new UserCallback(true, socialId));
            }
        });
    }

    /**
     * Returns silently for any id other than GOOGLE_GAMES. The login uses the shared
     * LoginCallback, so results arrive through onLoginSuccess or onLoginError just as for other
     * networks.
     */
    public static void gamesLogin(final int socialId, final boolean doSilentSignIn) {
        if (socialId != MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue()) {
            return;
        }

        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                Activity ctx = MRGService.getInstance().getCurrentActivity();
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                googleSignIn.login(ctx, new LoginCallback(socialId));
            }
        });
    }

    /**
     * Reports the Google Sign-In state directly from the main thread, without threadHelper.
     */
    @SuppressWarnings("unused")
    public static void checkIsGoogleGamesLoggedIn() {
        Log.i(LOG_TAG, "checkIsGoogleGamesLoggedIn()");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                boolean isLoggedIn = googleSignIn.isLoggedIn();
                Log.i(LOG_TAG, "checkIsGoogleGamesLoggedIn:" + isLoggedIn);
                onIsGooglePlayLoggedInCallback(isLoggedIn);
            }
        });
    }

    /**
     * Delivers the Google token through onGetAuthInfoCallback on the SDK's callback thread,
     * without threadHelper. Only a non-null token produces a native call, so an error produces no
     * callback. The network id is read again from MRGSGoogleSignIn rather than assumed to be
     * GOOGLE_GAMES.
     */
    public static void getGamesAuthInfoAsync() {
        Log.i(LOG_TAG, "getGamesAuthInfoAsync()");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                googleSignIn.getAccessToken(new BiConsumer<MRGSAccessToken, MRGSError>() {
                    @Override
                    public void accept(MRGSAccessToken tokenInfo, MRGSError ex) {
                        if (tokenInfo != null) {
                            Log.i(LOG_TAG, "getGamesAuthInfoAsync info = " + tokenInfo);
                            onGetAuthInfoCallback(MRGSAuthInfo.FromMRGSAccessToken(tokenInfo),
                                    MRGSAuthenticationNetwork.fromString(MRGSGoogleSignIn.getInstance().getSocialId())
                                            .getValue());
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the SDK's achievements screen. Neither outcome is reported to the native side; only a
     * failure is logged.
     */
    public static void gamesShowAchievements() {
        Log.i(LOG_TAG, "gamesShowAchievements()");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSAchievements achievements = MRGSGoogleSignIn.getInstance().getAchievements();
                achievements.showAll(new MRGSShowAchievementsCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(MRGSError ex) {
                        Log.e(LOG_TAG, "Error while showing all achievements");
                    }
                });
            }
        });
    }

    /**
     * needRequestToView is passed to the SDK unchanged. If Google Sign-In has no achievements
     * object, onGamesAchievementListError is called with a null error, directly on the main
     * thread.
     */
    public static void gamesGetAchievementList(final boolean needRequestToView) {
        Log.i(LOG_TAG, "gamesGetAchievementList()");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSAchievements achievements = MRGSGoogleSignIn.getInstance().getAchievements();
                if (achievements == null) {
                    onGamesAchievementListError(null);
                    return;
                }
                achievements.getList(needRequestToView, new MRGSAchievementListCallback() {
                    @Override
                    public void onSuccess(final List<MRGSAchievement> list) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesAchievementListSuccess(list);
                            }
                        });
                    }

                    @Override
                    public void onError(MRGSError ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesAchievementListError(MCSocialException.fromMRGSError(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), ex, "gamesGetAchievementList"));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Dispatches on the action codes above. steps is used only for increment and set-steps; unlock
     * and reveal ignore it. An unknown action is only logged, so no native callback follows.
     */
    public static void gamesAchievementAction(final int action, final String achievementId, final int steps) {
        Log.i(LOG_TAG, String.format("gamesAchievementAction('%s', '%s')", action, achievementId));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case ACHIEVEMENT_ACTION_UNLOCK:
                        MRGSGoogleSignIn.getInstance().getAchievements().unlock(achievementId, new AchievementCallback(action));
                        break;
                    case ACHIEVEMENT_ACTION_REVEAL:
                        MRGSGoogleSignIn.getInstance().getAchievements().reveal(achievementId, new AchievementCallback(action));
                        break;
                    case ACHIEVEMENT_ACTION_INCREMENT:
                        MRGSGoogleSignIn.getInstance().getAchievements().increment(achievementId, steps, new AchievementCallback(action));
                        break;
                    case ACHIEVEMENT_ACTION_SET_STEPS:
                        MRGSGoogleSignIn.getInstance().getAchievements().setSteps(achievementId, steps, new AchievementCallback(action));
                        break;
                    default:
                        Log.w(LOG_TAG, "Unknown achievement action: " + action);
                        break;
                }
            }
        });
    }

    /**
     * A null or empty id opens the list of all leaderboards; any other id opens that single board.
     * Display errors are only logged and not reported to the native side.
     */
    public static void gamesShowLeaderboard(final String leaderboardId) {
        Log.i(LOG_TAG, String.format("gamesShowLeaderboard(%s)", leaderboardId));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                if (leaderboardId == null || leaderboardId.length() == 0) {
                    MRGSGoogleSignIn.getInstance().getLeaderBoards().showAll(new MRGSShowLeaderboardCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(String leaderboardId, MRGSError ex) {
                            Log.e(LOG_TAG, "Error while showing all leaderboards");
                        }
                    });
                } else {
                    MRGSGoogleSignIn.getInstance().getLeaderBoards().show(leaderboardId, new MRGSShowLeaderboardCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(String leaderboardId, MRGSError ex) {
                            Log.e(LOG_TAG, "Error while showing leaderboard with id=" + leaderboardId);
                        }
                    });
                }
            }
        });
    }

    /**
     * Follows the same path as the achievement list: the list or the converted error reaches the
     * native side through threadHelper.
     */
    public static void gamesGetLeaderboardList(final boolean needRequestToView) {
        Log.i(LOG_TAG, "gamesGetLeaderboardList()");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn.getInstance().getLeaderBoards().getList(needRequestToView, new MRGSLeaderboardListCallback() {
                    @Override
                    public void onSuccess(final List<MRGSLeaderboard> mcsLeaderboards) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesLeaderboardListSuccess(mcsLeaderboards);
                            }
                        });
                    }

                    @Override
                    public void onError(MRGSError ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesLeaderboardListError(MCSocialException.fromMRGSError(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), ex, "gamesGetLeaderboardList"));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * timeSpan and collection go to the SDK unchanged. The score arrives through
     * onGamesCurrentPlayerScoreSuccess, tagged with the GOOGLE_GAMES id.
     */
    public static void gamesGetCurrentPlayerScore(final String leaderboardId, final int timeSpan, final int collection) {
        Log.i(LOG_TAG, "gamesGetCurrentPlayerScore");
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                MRGSLeaderBoards leaderBoards = googleSignIn.getLeaderBoards();
                leaderBoards.getCurrentPlayerScore(leaderboardId, timeSpan, collection, new MRGSGetScoreCallback() {
                    @Override
                    public void onSuccess(final MRGSScore mrgsScore) {
                        Log.i(LOG_TAG, "gamesGetCurrentPlayerScore.onSuccess " + mrgsScore.getDisplayRank());
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesCurrentPlayerScoreSuccess(mrgsScore, MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue());
                            }
                        });
                    }

                    @Override
                    public void onError(String leaderboardId, MRGSError ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesCurrentPlayerScoreError(MCSocialException.fromMRGSError(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), ex, "gamesGetCurrentPlayerScore"));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Both native callbacks report the value captured from this call, not the score the SDK passes
     * back. The leaderboard id, by contrast, comes from the SDK.
     */
    public static void gamesSubmitScore(final String id, final long value) {
        Log.i(LOG_TAG, String.format("gamesSubmitScore(%s, %d)", id, value));
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                MRGSLeaderBoards leaderBoards = googleSignIn.getLeaderBoards();
                MRGSSubmitScoreCallback callback = new MRGSSubmitScoreCallback() {
                    @Override
                    public void onSuccess(String leaderboardId, long score) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesSubmitScoreSuccess(leaderboardId, value);
                            }
                        });
                    }

                    @Override
                    public void onError(final String leaderboardId, final MRGSError ex) {
                        threadHelper.runOnNecessaryThread(new Runnable() {
                            @Override
                            public void run() {
                                onGamesSubmitScoreError(leaderboardId, value, MCSocialException.fromMRGSError(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), ex, "gamesSubmitScore"));
                            }
                        });
                    }
                };
                leaderBoards.submitScore(id, value, callback);
            }
        });
    }

    /**
     * type selects top scores or player-centered scores. Both kinds use GetScoreListCallback,
     * which stores a cursor on success. An unknown type is only logged, and no native callback
     * follows.
     */
    public static void gamesGetScores(final String leaderboardId, final int type, final int timeSpan, final int boardCollection, final int maxResults, final boolean needRequestToView) {
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                MRGSLeaderBoards leaderBoards = googleSignIn.getLeaderBoards();

                switch (type) {
                    case SCORE_LIST_TYPE_TOP:
                        Log.i(LOG_TAG, String.format("gamesGetTopScores(%s, %d, %d, %d, %s)", leaderboardId, timeSpan, boardCollection, maxResults, needRequestToView));
                        leaderBoards.getTopScores(leaderboardId, timeSpan, boardCollection, maxResults, needRequestToView, new GetScoreListCallback(leaderboardId, type));
                        break;
                    case SCORE_LIST_TYPE_PLAYER_CENTERED:
                        Log.i(LOG_TAG, String.format("gamesGetPlayerCenteredScores(%s, %d, %d, %d, %s)", leaderboardId, timeSpan, boardCollection, maxResults, needRequestToView));
                        leaderBoards.getPlayerCenteredScores(leaderboardId, timeSpan, boardCollection, maxResults, needRequestToView, new GetScoreListCallback(leaderboardId, type));
                        break;
                    default:
                        Log.i(LOG_TAG, "Unknown score list type: " + type);
                        break;
                }
            }
        });
    }

    /**
     * Continues a list from a cursor returned by onGamesScoreListSuccess. For example, cursor A
     * from a top list of board X with maxResults 25 leads to getMoreScores(X, 25, pageDirection)
     * and a new GetScoreListCallback(X, 1). That stores cursor B, still pointing at X with type 1.
     * An unknown cursor is logged and dropped without any native callback.
     */
    public static void gamesGetMoreScores(final String cursor, final int maxResults, final int pageDirection) {
        if (!mScoreListCursors.containsKey(cursor)) {
            Log.e(LOG_TAG, String.format("Wrong cursor (%s) passed while getting more scores", cursor));
            return;
        }
        Log.i(LOG_TAG, String.format("gamesGetMoreScores(%s, %d, %d)", cursor, maxResults, pageDirection));
        // The entry is read on the calling thread before the switch to the main thread, so the
        // request uses this snapshot even if the map changes afterwards.
        final ScoreListCursorInfo prevResult = mScoreListCursors.get(cursor);
        invokeUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                MRGSGoogleSignIn googleSignIn = MRGSGoogleSignIn.getInstance();
                MRGSLeaderBoards leaderBoards = googleSignIn.getLeaderBoards();

                // The leaderboard and the type are carried over from the first request.
                leaderBoards.getMoreScores(prevResult.leaderboardId, maxResults, pageDirection, new GetScoreListCallback(prevResult.leaderboardId, prevResult.type));
            }
        });

    }

    public static void facebookOpenGraphTimeline() {
    }

    /**
     * These methods are implemented in the loaded native library and bound by name and signature.
     * Renaming one or changing its parameter types breaks that binding, and the call then throws
     * UnsatisfiedLinkError.
     */
    private static native void onLoginSuccess(int socialId);

    private static native void onLoginError(int socialId, MCSocialException error);

    private static native void onGetAuthInfoCallback(MRGSAuthInfo info, int socialId);

    private static native void onUserSuccess(int socialId, MRGSUser mcsUser);

    private static native void onUserError(int socialId, MCSocialException error);

    private static native void onCurrentUserSuccess(int socialId, MRGSUser mcsUser);

    private static native void onCurrentUserError(int socialId, MCSocialException error);

    /**
     * This is the one public native callback here, so code outside this class can report an
     * account-permission result.
     */
    public static native void onGetAccountPermissionResult(boolean isGranted, int socialId);

    private static native void onIsGooglePlayLoggedInCallback(boolean isLoggedIn);

    private static native void onGamesAchievementListSuccess(List<MRGSAchievement> list);

    private static native void onGamesAchievementListError(MCSocialException error);

    private static native void onGamesAchievementActionSuccess(int action, String achievementId);

    private static native void onGamesAchievementActionError(int action, String achievementId, MCSocialException error);

    private static native void onGamesLeaderboardListSuccess(List<MRGSLeaderboard> leaderboards);

    private static native void onGamesLeaderboardListError(MCSocialException error);

    private static native void onGamesCurrentPlayerScoreSuccess(MRGSScore value, int networkId);

    private static native void onGamesCurrentPlayerScoreError(MCSocialException error);

    private static native void onGamesSubmitScoreSuccess(String leaderboardId, long score);

    private static native void onGamesSubmitScoreError(String leaderboardId, long score, MCSocialException error);

    private static native void onGamesScoreListSuccess(String leaderboardId, int type, List<MRGSScore> list, String cursor, int networkId);

    private static native void onGamesScoreListError(String leaderboardId, int type, MCSocialException error);

    private static native void onFriendsIdsSuccess(int socialId, List<String> mcsFriendsIds);

    private static native void onFriendsIdsError(int socialId, MCSocialException error);

    private static native void onFacebookOpenGraphError(MCSocialException ex);

    private static native void onFacebookOpenGraphSuccess(String postId);

    private static native void onPostError(int socialId, MCSocialException ex);

    private static native void onPostSuccess(int socialId, String postId);

    private static native void onPostDialogError(int socialId, MCSocialException ex);

    private static native void onPostDialogSuccess(int socialId, String postId);

    private static native void onInviteError(int socialId, MCSocialException ex);

    private static native void onInviteSuccess(int socialId, String title, List<String> mcsRequestIds);

    private static native void onJointGroupError(int socialId, String groupId, MCSocialException ex);

    private static native void onJointGroupSuccess(int socialId, String groupId);

    private static native void onLeaveGroupError(int socialId, String groupId, MCSocialException ex);

    private static native void onLeaveGroupSuccess(int socialId, String groupId);

    private static native void onIsGroupMemberCallback(int socialId, String groupId, boolean isMember);

    private static native void onIsGroupMemberError(int socialId, String groupId, MCSocialException ex);

    private static native void onUsersError(int socialId, MCSocialException ex);

    private static native void onTwitterIdsError(boolean isFriends, MCSocialException ex);

    private static native void onTwitterIdsSuccess(boolean isFriendsIds, List<String> ids);

    /**
     * MY_GAMES and AMAZON share the MyGames backend; FACEBOOK maps to Facebook and GOOGLE_GAMES to
     * Google Sign-In. fromInt throws IllegalArgumentException for an id it does not recognize, so
     * the Facebook return after the switch is reached only by a network with no case above (none
     * at present).
     */
    private static MRGSAuthentication getSocial(int socialId) {
        MRGSAuthenticationNetwork network = MRGSAuthenticationNetwork.fromInt(socialId);
        switch (network) {
            case MY_GAMES:
            case AMAZON:
                return MRGSMyGames.getInstance();

            case FACEBOOK:
                return MRGSFacebook.getInstance();

            case GOOGLE_GAMES:
                return MRGSGoogleSignIn.getInstance();
        }

        return MRGSFacebook.getInstance();
    }

    /**
     * Runs the Runnable inline when already on the main thread; otherwise it posts the Runnable to
     * the main looper and returns before it runs. Callers that need the work finished, such as
     * logout, must wait for it themselves.
     */
    static void invokeUiThreadIfNeeded(final Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }
}
