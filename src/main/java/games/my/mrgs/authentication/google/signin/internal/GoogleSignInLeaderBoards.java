/*
 * Exposes Google Play Games leaderboards for an account signed in through Google. Each public
 * operation checks its callback, then requires a present sign-in account and a current MRGService
 * activity, and reports either failure through the callback before any API call. It then builds a
 * fresh LeaderboardsClient from that activity and account, forwards the call, and turns the Task
 * result into MRGS types. Score queries first fetch the current MRGSUser from authentication and
 * attach it to every GoogleGamesScore. Top, player-centered and paged loads store their last
 * non-empty buffer in prevResult per leaderboard id, and getMoreScores pages from that stored
 * buffer.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

final class GoogleSignInLeaderBoards implements MRGSLeaderBoards
{

    /**
     * Request code passed to startActivityForResult by both show paths, so whoever receives the
     * activity result sees this value for either screen.
     */
    private static final int LEADERBOARD_REQUEST_CODE = 2;

    /**
     * Its presence is the login test in isNotLoggedIn, and getLeaderboardsClient calls get() on
     * it.
     */
    private final Optional<GoogleSignInAccount> signInAccount;
    private final Optional<Player> playerAccount;
    /**
     * Source of the MRGSUser that every score result is tagged with.
     */
    private final MRGSAuthentication authentication;
    // Last loaded score buffer per leaderboard, used by getMoreScores for paging.
    private final HashMap<String, LeaderboardScoreBuffer> prevResult;

    /**
     * All references are stored as given; the prevResult map is not copied, so entries put or
     * removed here are visible to whoever passed it in.
     */
    GoogleSignInLeaderBoards(MRGSAuthentication authentication, Optional<GoogleSignInAccount> signInAccount, Optional<Player> playerAccount, HashMap<String, LeaderboardScoreBuffer> prevResult)
    {
        this.authentication = authentication;
        this.signInAccount = signInAccount;
        this.playerAccount = playerAccount;
        this.prevResult = prevResult;
    }

    /**
     * Counts as logged in only when the sign-in account is present, since getLeaderboardsClient
     * builds the client from signInAccount.get().
     */
    private boolean isNotLoggedIn()
    {
        return !signInAccount.isPresent();
    }

    @Override
    public void getList(boolean forceReload, @NonNull final MRGSLeaderboardListCallback clb)
    {
        // Every operation below follows the same order: null-check the callback, check login, get
        // the current activity, then call the client, with each early exit ending in exactly one
        // onError.
        MRGSLog.function();

        Preconditions.checkNotNull(clb, "MRGSLeaderboardListCallback cannot be null.");

        if (isNotLoggedIn())
        {
            clb.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The client is built per call from this activity, so a missing activity must be reported
        // before the API is reached.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            clb.onError(AuthErrors.activityNotAttached());
            return;
        }

        // forceReload is passed straight to loadLeaderboardMetadata to choose between cached and
        // freshly fetched metadata.
        getLeaderboardsClient(activity).loadLeaderboardMetadata(forceReload)
                .addOnCompleteListener(task -> {
                    // The task's exception is not inspected here; any failure becomes the same
                    // generic API error.
                    if (!task.isSuccessful())
                    {
                        clb.onError(AuthErrors.apiError("Couldn't get leaderboards list."));
                        return;
                    }

                    // getResult() yields the library's AnnotatedData wrapper, and get() unwraps
                    // the LeaderboardBuffer inside it.
                    LeaderboardBuffer buffer = task.getResult().get();
                    if (buffer != null)
                    {
                        // Each buffer entry is wrapped in a GoogleGamesLeaderBoard in buffer
                        // order; for example a count of 3 gives a three-element list, and a count
                        // of 0 gives onSuccess with an empty list rather than an error.
                        List<MRGSLeaderboard> result = new ArrayList<>(buffer.getCount());
                        for (int i = 0; i < buffer.getCount(); i++)
                        {
                            Leaderboard lb = buffer.get(i);
                            MRGSLeaderboard leaderboard = new GoogleGamesLeaderBoard(lb);
                            result.add(leaderboard);
                        }
                        clb.onSuccess(result);
                    }
                    else
                    {
                        clb.onError(AuthErrors.apiError("LeaderboardBuffer is null."));
                    }
                });
    }

    @Override
    public void showAll(@NonNull final MRGSShowLeaderboardCallback callback)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        if (isNotLoggedIn())
        {
            // No leaderboard is involved when showing all, so every error callback receives an
            // empty id.
            callback.onError("", AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            callback.onError("", AuthErrors.activityNotAttached());
            return;
        }

        // onSuccess fires as soon as the intent is obtained and the screen is launched, not when
        // the user leaves it.
        getLeaderboardsClient(activity).getAllLeaderboardsIntent()
                .addOnSuccessListener(intent -> {
                    activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                    callback.onSuccess();
                })
                .addOnFailureListener(error -> callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + error.getMessage())));
    }

    @Override
    public void show(@NonNull final MRGSLeaderboard leaderboard, @NonNull final MRGSShowLeaderboardCallback callback)
    {
        MRGSLog.function();

        // getLeaderboardId() runs before any check in the id overload, so a null leaderboard
        // throws here instead of reaching a callback.
        show(leaderboard.getLeaderboardId(), callback);
    }

    @Override
    public void show(@NonNull final String leaderboardId, @NonNull final MRGSShowLeaderboardCallback callback)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        if (isNotLoggedIn())
        {
            callback.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            callback.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // Same launch flow as showAll, but the intent is for a single leaderboard id.
        getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(intent -> {
                    activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                    callback.onSuccess();
                })
                .addOnFailureListener(error -> callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + error.getMessage())));
    }

    @Override
    public void submitScore(@NonNull final MRGSLeaderboard leaderboard, final long score, @NonNull final MRGSSubmitScoreCallback clb)
    {
        MRGSLog.function();

        // Delegates by id; the id overload performs all checks.
        submitScore(leaderboard.getLeaderboardId(), score, clb);
    }

    @Override
    public void submitScore(@NonNull final String leaderboardId, final long score, @NonNull final MRGSSubmitScoreCallback clb)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(clb, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(clb, "MRGSSubmitScoreCallback cannot be null.");

        // Login and activity failures are reported with the given id, so callers can match the
        // error to the leaderboard.
        if (isNotLoggedIn())
        {
            clb.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            clb.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // The score is passed unchanged as a long, in the leaderboard's raw score units.
        getLeaderboardsClient(activity).submitScore(leaderboardId, score);

        // The submit result is not awaited; success is reported right away.
        clb.onSuccess(leaderboardId, score);
    }

    @Override
    public void getCurrentPlayerScore(@NonNull final MRGSLeaderboard leaderboard, final int timeSpan, final int collection, @NonNull final MRGSGetScoreCallback clb)
    {
        MRGSLog.function();

        // Delegates by id; timeSpan and collection pass through untouched.
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, clb);
    }

    @Override
    public void getCurrentPlayerScore(@NonNull final String leaderboardId, final int timeSpan, final int collection, @NonNull final MRGSGetScoreCallback clb)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(clb, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(clb, "MRGSGetScoreCallback cannot be null.");

        if (isNotLoggedIn())
        {
            clb.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            clb.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // The current user is fetched first so the score can be tagged with it; a failure there is
        // forwarded as-is, paired with the leaderboard id.
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback()
        {
            @Override
            public void onSuccess(@NonNull MRGSUser user)
            {
                // timeSpan and collection are handed unchanged to the Play Games call, so they
                // must use that API's time span and collection constants.
                getLeaderboardsClient(activity).loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful())
                            {
                                // Default message used when the task has no exception or the
                                // exception has no message; otherwise, for example, an exception
                                // with message "x" makes the error text "x" and is logged.
                                String error = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                // Catching Throwable keeps a failure while reading the exception
                                // from stopping the error callback below.
                                try
                                {
                                    Exception e = task.getException();
                                    if (e != null && e.getMessage() != null)
                                    {
                                        error = e.getMessage();
                                        MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + e);
                                    }
                                }
                                catch (Throwable e)
                                {
                                    MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + e);
                                }

                                clb.onError(leaderboardId, AuthErrors.apiError(error));
                                return;
                            }

                            LeaderboardScore lbs = task.getResult().get();
                            // A successful task carrying no score is still reported as an error,
                            // never as a success with an empty score.
                            if (lbs != null)
                            {
                                // The "google_sign_in" tag matches the social id given to AuthUser
                                // in GoogleSignInUtils.toMRGSUser.
                                MRGSScore score = new GoogleGamesScore(leaderboardId, lbs, user, "google_sign_in");
                                clb.onSuccess(score);

                            }
                            else
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                            }
                        });
            }

            @Override
            public void onError(MRGSError error)
            {
                clb.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void getTopScores(@NonNull final MRGSLeaderboard leaderboard, final int timeSpan, final int collection, final int maxResults, final boolean forceReload, @NonNull final MRGSGetScoreListCallback clb)
    {
        MRGSLog.function();

        // Delegates by id; all parameters pass through unchanged.
        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, clb);
    }

    @Override
    public void getTopScores(@NonNull final String leaderboardId, final int timeSpan, final int colection, final int maxResults, final boolean forceReload, @NonNull final MRGSGetScoreListCallback clb)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(clb, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(clb, "MRGSGetScoreListCallback cannot be null.");

        if (isNotLoggedIn())
        {
            clb.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            clb.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        // As in getCurrentPlayerScore, the user lookup comes first and its error is forwarded with
        // the leaderboard id.
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback()
        {
            @Override
            public void onSuccess(@NonNull MRGSUser user)
            {
                // maxResults and forceReload go straight to loadTopScores; the page it returns
                // becomes the starting point for later getMoreScores calls through getMRGSScores.
                getLeaderboardsClient(activity).loadTopScores(leaderboardId, timeSpan, colection, maxResults, forceReload)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful())
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            LeaderboardsClient.LeaderboardScores ls = task.getResult().get();
                            if (ls != null)
                            {
                                // getMRGSScores also records or clears the paging buffer for this
                                // leaderboard as a side effect.
                                List<MRGSScore> result = getMRGSScores(leaderboardId, ls.getScores(), user);
                                clb.onSuccess(result);
                            }
                            else
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
            }

            @Override
            public void onError(MRGSError error)
            {
                clb.onError(leaderboardId, error);
            }
        });
    }

    @Override
    public void getPlayerCenteredScores(@NonNull final MRGSLeaderboard leaderboard, final int timeSpan, final int colection, final int maxResults, final boolean forceReload, @NonNull final MRGSGetScoreListCallback clb)
    {
        MRGSLog.function();

        // Delegates by id; all parameters pass through unchanged.
        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, colection, maxResults, forceReload, clb);
    }

    @Override
    public void getPlayerCenteredScores(@NonNull final String leaderboardId, final int timeSpan, final int colection, final int maxResults, final boolean forceReload, @NonNull final MRGSGetScoreListCallback clb)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(clb, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(clb, "MRGSGetScoreListCallback cannot be null.");

        if (isNotLoggedIn())
        {
            clb.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            clb.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback()
        {
            @Override
            public void onSuccess(@NonNull MRGSUser user)
            {
                // Same flow as getTopScores, but the page is centered on the current player; its
                // buffer likewise replaces any stored one for this leaderboard.
                getLeaderboardsClient(activity).loadPlayerCenteredScores(leaderboardId, timeSpan, colection, maxResults, forceReload)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful())
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            LeaderboardsClient.LeaderboardScores ls = task.getResult().get();
                            if (ls != null)
                            {
                                List<MRGSScore> result = getMRGSScores(leaderboardId, ls.getScores(), user);
                                clb.onSuccess(result);
                            }
                            else
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
            }

            @Override
            public void onError(MRGSError error)
            {
                clb.onError(leaderboardId, error);
            }
        });
    }

    /**
     * Converts a score buffer to MRGS scores and updates prevResult. A non-empty buffer replaces
     * the stored one; an empty buffer removes it, so later getMoreScores calls return an empty
     * list without calling the API. For example, getTopScores returning 25 scores stores that
     * buffer, getMoreScores loads the next page from it and stores the new buffer, and a page with
     * 0 scores clears the entry.
     */
    @NonNull
    private List<MRGSScore> getMRGSScores(@NonNull final String leaderboardId, final LeaderboardScoreBuffer scores, @NonNull final MRGSUser user)
    {
        final List<MRGSScore> result = new ArrayList<>(scores.getCount());
        if (scores.getCount() == 0)
        {
            prevResult.remove(leaderboardId);
        }
        else
        {
            for (int i = 0; i < scores.getCount(); i++)
            {
                LeaderboardScore ls = scores.get(i);
                MRGSScore score = new GoogleGamesScore(leaderboardId, ls, user, "google_sign_in");
                result.add(score);
            }
            prevResult.put(leaderboardId, scores);
        }
        return result;
    }

    @Override
    public void getMoreScores(@NonNull final String leaderboardId, final int maxResults, final int pageDirection, @NonNull final MRGSGetScoreListCallback clb)
    {
        MRGSLog.function();

        Preconditions.checkNotNull(clb, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(clb, "MRGSGetScoreListCallback cannot be null.");

        if (isNotLoggedIn())
        {
            clb.onError(leaderboardId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            clb.onError(leaderboardId, AuthErrors.activityNotAttached());
            return;
        }

        authentication.getCurrentUser(new MRGSAuthentication.UserCallback()
        {
            @Override
            public void onSuccess(@NonNull MRGSUser user)
            {
                // Paging needs a buffer stored by an earlier load of this leaderboard.
                LeaderboardScoreBuffer buffer = prevResult.get(leaderboardId);
                if (buffer == null)
                {
                    // With nothing to page from, the result is an empty success rather than an
                    // error.
                    clb.onSuccess(Collections.emptyList());
                    return;
                }
                // The stored buffer is used as the paging anchor, and getMRGSScores below replaces
                // or clears it with the result.
                getLeaderboardsClient(activity).loadMoreScores(buffer, maxResults, pageDirection)
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful())
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                return;
                            }

                            LeaderboardsClient.LeaderboardScores ls = task.getResult().get();
                            if (ls != null)
                            {
                                List<MRGSScore> result = getMRGSScores(leaderboardId, ls.getScores(), user);
                                clb.onSuccess(result);
                            }
                            else
                            {
                                clb.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                            }
                        });
            }

            @Override
            public void onError(MRGSError error)
            {
                clb.onError(leaderboardId, error);
            }
        });
    }

    /**
     * Precondition: signInAccount must be present; every caller checks isNotLoggedIn first. A new
     * client is built on each call.
     */
    private LeaderboardsClient getLeaderboardsClient(Activity activity)
    {
        return Games.getLeaderboardsClient(activity, signInAccount.get());
    }
}
