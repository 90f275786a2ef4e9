/*
 * All state lives in static fields of this process: unlike Play services, nothing is saved on the
 * device or on a server, so the account, sign-in, achievements and scores are gone when the
 * process ends or reset runs.
 */
package com.google.android.gms.games;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play services on this device (Google Sign-In and Play Games; not a class of
 * the real libraries). It holds the Google account on the device and whether it has signed in to
 * the app, the player's achievements and the leaderboards with their scores, all of which a run
 * registers, and it applies what the app does to them (unlock, reveal, increment, set steps, submit
 * a score). The stand-in clients answer from it; their tasks complete on the main looper.
 *
 * For tests:
 * <ul>
 *   <li>setAccount(id, displayName, idToken, serverAuthCode): the account the user signs in with on
 *       the sign-in screen; the app has not signed in with it yet, so silent sign-in fails
 *       (SIGN_IN_REQUIRED) and the sign-in screen follows. With no account set, the sign-in screen
 *       is cancelled (12501).</li>
 *   <li>setSignedInAccount(...): the same, already signed in to the app (an earlier session), so
 *       silent sign-in succeeds.</li>
 *   <li>setPlayerImages(iconImageUri, hiResImageUri): the Play Games player's avatar; the player's
 *       id and display name are the account's.</li>
 *   <li>registerAchievement / registerIncrementalAchievement, getAchievementState,
 *       getAchievementCurrentSteps.</li>
 *   <li>registerLeaderboard, addScore (another player's score), getScore / getPlayerScore.</li>
 *   <li>isSignedIn(), reset().</li>
 * </ul>
 * Scores are kept per player (the best one by the leaderboard's order) and are the same for every
 * time span and collection.
 */
public final class PlayGamesStandIn {

    private static final String TAG = "PlayGamesStandIn";

    /** GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN. */
    static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    /** GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL. */
    static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;
    /** LeaderboardVariant's score order values, as Leaderboard.getScoreOrder answers them. */
    static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    static final int SCORE_ORDER_LARGER_IS_BETTER = 1;
    /** PageDirection values of loadMoreScores. */
    static final int PAGE_DIRECTION_NEXT = 0;
    static final int PAGE_DIRECTION_PREV = 1;
    /** Pages hold 1 to 25 scores. */
    private static final int MAX_PAGE_SIZE = 25;

    @Nullable
    private static Account account;
    /** The scopes the app's sign-in granted; null while the app is not signed in. */
    @Nullable
    private static Set<String> grantedScopes;
    /** Signed in during an earlier session: any scope counts as granted. */
    private static boolean grantedAll;
    /** The account the app's last sign-in produced; null when signed in during an earlier session. */
    @Nullable
    private static GoogleSignInAccount signedInAccount;
    @Nullable
    private static String iconImageUri;
    @Nullable
    private static String hiResImageUri;

    private static final Map<String, AchievementRecord> achievements = new LinkedHashMap<>();
    private static final Map<String, LeaderboardRecord> leaderboards = new LinkedHashMap<>();
    /** What each score buffer handed out shows, for loadMoreScores. */
    private static final Map<LeaderboardScoreBuffer, Page> pages = new WeakHashMap<>();
    private static long scoreCounter;

    private PlayGamesStandIn() {
    }

    // ---- For tests ----

    /**
     * The Google account on the device (replacing one set before), not yet signed in to the app.
     *
     * @param idToken        what an id-token sign-in (requestIdToken) answers
     * @param serverAuthCode what a server-auth-code sign-in (requestServerAuthCode) answers
     */
    public static synchronized void setAccount(@NonNull String id, @Nullable String displayName,
                                               @Nullable String idToken, @Nullable String serverAuthCode) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Account id cannot be empty.");
        }
        account = new Account(id, displayName, idToken, serverAuthCode);
        grantedScopes = null;
        grantedAll = false;
        signedInAccount = null;
    }

    /** As setAccount, and the account has already signed in to the app with every scope. */
    public static synchronized void setSignedInAccount(@NonNull String id, @Nullable String displayName,
                                                       @Nullable String idToken, @Nullable String serverAuthCode) {
        setAccount(id, displayName, idToken, serverAuthCode);
        grantedScopes = new HashSet<>();
        grantedAll = true;
    }

    /** The player's icon and hi-res image URIs (null for none). */
    public static synchronized void setPlayerImages(@Nullable String iconImageUri, @Nullable String hiResImageUri) {
        PlayGamesStandIn.iconImageUri = iconImageUri;
        PlayGamesStandIn.hiResImageUri = hiResImageUri;
    }

    /** Whether the device's account is signed in to the app. */
    public static synchronized boolean isSignedIn() {
        return account != null && grantedScopes != null;
    }

    /**
     * A standard achievement (replacing one with the same id).
     *
     * @param state Achievement.STATE_UNLOCKED (0), STATE_REVEALED (1) or STATE_HIDDEN (2)
     */
    public static synchronized void registerAchievement(@NonNull String id, @NonNull String name,
                                                        @NonNull String description, int state) {
        achievements.put(checkId(id), new AchievementRecord(id, name, description,
                Achievement.TYPE_STANDARD, checkState(state), 0, 0));
    }

    /**
     * An incremental achievement of totalSteps steps (replacing one with the same id); reaching
     * the total unlocks it.
     */
    public static synchronized void registerIncrementalAchievement(@NonNull String id, @NonNull String name,
                                                                   @NonNull String description, int totalSteps,
                                                                   int currentSteps, int state) {
        if (totalSteps <= 0 || currentSteps < 0 || currentSteps > totalSteps) {
            throw new IllegalArgumentException("Steps must be 0 <= current <= total, total > 0.");
        }
        achievements.put(checkId(id), new AchievementRecord(id, name, description,
                Achievement.TYPE_INCREMENTAL, checkState(state), currentSteps, totalSteps));
    }

    /** The achievement's state now, or -1 for an unknown id. */
    public static synchronized int getAchievementState(@NonNull String id) {
        final AchievementRecord record = achievements.get(id);
        return record != null ? record.state : -1;
    }

    /** The incremental achievement's current steps (0 for a standard one), or -1 for an unknown id. */
    public static synchronized int getAchievementCurrentSteps(@NonNull String id) {
        final AchievementRecord record = achievements.get(id);
        return record != null ? record.currentSteps : -1;
    }

    /** A leaderboard without scores (replacing one with the same id). */
    public static synchronized void registerLeaderboard(@NonNull String id, @NonNull String displayName,
                                                        boolean largerIsBetter) {
        leaderboards.put(checkId(id), new LeaderboardRecord(id, displayName,
                largerIsBetter ? SCORE_ORDER_LARGER_IS_BETTER : SCORE_ORDER_SMALLER_IS_BETTER));
    }

    /** A player's score on a registered leaderboard; the player keeps their best one. */
    public static synchronized void addScore(@NonNull String leaderboardId, @NonNull String playerId,
                                             @Nullable String playerName, long score) {
        final LeaderboardRecord leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            throw new IllegalArgumentException("Unknown leaderboard: " + leaderboardId);
        }
        leaderboard.submit(checkId(playerId), playerName, score);
    }

    /** The player's score on the leaderboard, or null when they have none. */
    @Nullable
    public static synchronized Long getScore(@NonNull String leaderboardId, @NonNull String playerId) {
        final LeaderboardRecord leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return null;
        }
        final ScoreRecord score = leaderboard.scores.get(playerId);
        return score != null ? score.score : null;
    }

    /** The current player's (the account's) score on the leaderboard, or null. */
    @Nullable
    public static synchronized Long getPlayerScore(@NonNull String leaderboardId) {
        return account != null ? getScore(leaderboardId, account.id) : null;
    }

    /** Forgets the account, the sign-in, the player's images, achievements and leaderboards. */
    public static synchronized void reset() {
        account = null;
        grantedScopes = null;
        grantedAll = false;
        signedInAccount = null;
        iconImageUri = null;
        hiResImageUri = null;
        achievements.clear();
        leaderboards.clear();
        pages.clear();
        scoreCounter = 0;
    }

    // ---- For the sign-in stand-in (com.google.android.gms.auth.api.signin) ----

    /** The Google account on the device, or null. */
    @Nullable
    public static synchronized Account getAccount() {
        return account;
    }

    /** Whether the app is signed in with every one of the scopes. */
    public static synchronized boolean hasGranted(@NonNull Collection<String> scopes) {
        return isSignedIn() && (grantedAll || grantedScopes.containsAll(scopes));
    }

    /** A completed sign-in: the app is signed in with the account and the scopes. */
    public static synchronized void recordSignIn(@NonNull GoogleSignInAccount signedIn, @NonNull Collection<String> scopes) {
        if (account == null) {
            return;
        }
        if (grantedScopes == null) {
            grantedScopes = new HashSet<>();
        }
        grantedScopes.addAll(scopes);
        signedInAccount = signedIn;
    }

    /** The account of the app's last sign-in, or null (not signed in, or signed in earlier). */
    @Nullable
    public static synchronized GoogleSignInAccount getSignedInAccount() {
        return isSignedIn() ? signedInAccount : null;
    }

    /** The app signed out; the account stays on the device. */
    public static synchronized void recordSignOut() {
        grantedScopes = null;
        grantedAll = false;
        signedInAccount = null;
    }

    /** A Google account on the device. */
    public static final class Account {
        private final String id;
        private final String displayName;
        private final String idToken;
        private final String serverAuthCode;

        private Account(String id, String displayName, String idToken, String serverAuthCode) {
            this.id = id;
            this.displayName = displayName;
            this.idToken = idToken;
            this.serverAuthCode = serverAuthCode;
        }

        @NonNull
        public String getId() {
            return id;
        }

        @Nullable
        public String getDisplayName() {
            return displayName;
        }

        @Nullable
        public String getIdToken() {
            return idToken;
        }

        @Nullable
        public String getServerAuthCode() {
            return serverAuthCode;
        }
    }

    // ---- For the Play Games clients ----

    /** Fails a task as Play Games does while the app is not signed in. */
    static ApiException signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "Sign in required"));
    }

    static ApiException error(int statusCode, String message) {
        return new ApiException(new Status(statusCode, message));
    }

    /** A task that completes on the main looper with the result, or fails with the error. */
    static <T> Task<T> completeOnMainLooper(@Nullable final T result, @Nullable final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    /** The current player, or null while the app is not signed in. */
    @Nullable
    static synchronized Player currentPlayer() {
        if (!isSignedIn()) {
            return null;
        }
        // The player id is the Google account's id, whereas in Play Games a player's id is
        // separate from their account's id.
        return new PlayerSnapshot(account.id, account.displayName != null ? account.displayName : "",
                iconImageUri != null ? Uri.parse(iconImageUri) : null,
                hiResImageUri != null ? Uri.parse(hiResImageUri) : null);
    }

    static synchronized List<Achievement> achievementSnapshots() {
        final List<Achievement> list = new ArrayList<>(achievements.size());
        for (AchievementRecord record : achievements.values()) {
            list.add(record.snapshot());
        }
        return list;
    }

    /** Unlocks (and so reveals) the achievement; an incremental one gets all its steps. */
    static synchronized void unlock(@NonNull String id) {
        final AchievementRecord record = achievements.get(id);
        if (record == null) {
            Log.w(TAG, "unlock: unknown achievement " + id);
            return;
        }
        record.state = Achievement.STATE_UNLOCKED;
        if (record.type == Achievement.TYPE_INCREMENTAL) {
            record.currentSteps = record.totalSteps;
        }
    }

    /** Reveals a hidden achievement; null when done, else the failure. */
    @Nullable
    static synchronized ApiException reveal(@NonNull String id) {
        final AchievementRecord record = achievements.get(id);
        if (record == null) {
            return error(STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement " + id);
        }
        if (record.state == Achievement.STATE_HIDDEN) {
            record.state = Achievement.STATE_REVEALED;
        }
        return null;
    }

    /** Adds steps to an incremental achievement (reaching the total unlocks it). */
    static synchronized void increment(@NonNull String id, int numSteps) {
        final AchievementRecord record = achievements.get(id);
        if (record == null) {
            Log.w(TAG, "increment: unknown achievement " + id);
            return;
        }
        if (record.type != Achievement.TYPE_INCREMENTAL) {
            Log.w(TAG, "increment: achievement " + id + " is not incremental");
            return;
        }
        if (numSteps <= 0) {
            Log.w(TAG, "increment: steps must be positive: " + numSteps);
            return;
        }
        record.setSteps((int) Math.min((long) record.currentSteps + numSteps, record.totalSteps));
    }

    /**
     * Raises an incremental achievement's steps to at least the given number (never lowers them);
     * answers whether it is unlocked afterwards, or the failure.
     */
    static synchronized Object setSteps(@NonNull String id, int steps) {
        final AchievementRecord record = achievements.get(id);
        if (record == null) {
            return error(STATUS_ACHIEVEMENT_UNKNOWN, "Unknown achievement " + id);
        }
        if (record.type != Achievement.TYPE_INCREMENTAL) {
            return error(STATUS_ACHIEVEMENT_NOT_INCREMENTAL, "Achievement " + id + " is not incremental");
        }
        if (steps > record.currentSteps) {
            record.setSteps(Math.min(steps, record.totalSteps));
        }
        return record.state == Achievement.STATE_UNLOCKED;
    }

    static synchronized List<Leaderboard> leaderboardSnapshots() {
        final List<Leaderboard> list = new ArrayList<>(leaderboards.size());
        for (LeaderboardRecord record : leaderboards.values()) {
            list.add(new LeaderboardSnapshot(record.id, record.displayName, record.scoreOrder));
        }
        return list;
    }

    static synchronized boolean hasLeaderboard(@NonNull String id) {
        return leaderboards.containsKey(id);
    }

    /** The current player's score; kept only when it beats their best. */
    static synchronized void submitScore(@NonNull String leaderboardId, long score) {
        final LeaderboardRecord leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            Log.w(TAG, "submitScore: unknown leaderboard " + leaderboardId);
            return;
        }
        if (!isSignedIn()) {
            return;
        }
        leaderboard.submit(account.id, account.displayName, score);
    }

    /**
     * The current player's ranked score, null when they have none, or the failure (an
     * ApiException) for an unknown leaderboard.
     */
    @Nullable
    static synchronized Object currentPlayerScore(@NonNull String leaderboardId) {
        final LeaderboardRecord leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return unknownLeaderboard(leaderboardId);
        }
        final List<LeaderboardScore> ranked = leaderboard.ranked();
        for (LeaderboardScore score : ranked) {
            if (((ScoreSnapshot) score).playerId.equals(account.id)) {
                return score;
            }
        }
        return null;
    }

    /** The top page (a LeaderboardScoreBuffer), or the failure. */
    static synchronized Object topScores(@NonNull String leaderboardId, int maxResults) {
        final LeaderboardRecord leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return unknownLeaderboard(leaderboardId);
        }
        final List<LeaderboardScore> ranked = leaderboard.ranked();
        return page(leaderboardId, ranked, 0, Math.min(pageSize(maxResults), ranked.size()));
    }

    /**
     * The page with the current player in the middle, or the top page when they have no score (a
     * LeaderboardScoreBuffer), or the failure.
     */
    static synchronized Object playerCenteredScores(@NonNull String leaderboardId, int maxResults) {
        final LeaderboardRecord leaderboard = leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return unknownLeaderboard(leaderboardId);
        }
        final List<LeaderboardScore> ranked = leaderboard.ranked();
        final int size = Math.min(pageSize(maxResults), ranked.size());
        int playerIndex = -1;
        for (int i = 0; i < ranked.size(); i++) {
            if (((ScoreSnapshot) ranked.get(i)).playerId.equals(account.id)) {
                playerIndex = i;
                break;
            }
        }
        int start = 0;
        if (playerIndex >= 0) {
            start = Math.max(0, Math.min(playerIndex - size / 2, ranked.size() - size));
        }
        return page(leaderboardId, ranked, start, start + size);
    }

    /**
     * The buffer extended by up to maxResults scores after it (NEXT) or before it (PREV), as a new
     * LeaderboardScoreBuffer, or the failure.
     */
    static synchronized Object moreScores(@NonNull LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        final Page page = pages.get(buffer);
        if (page == null) {
            return error(CommonStatusCodes.DEVELOPER_ERROR, "The buffer was not loaded from a leaderboard");
        }
        final LeaderboardRecord leaderboard = leaderboards.get(page.leaderboardId);
        if (leaderboard == null) {
            return unknownLeaderboard(page.leaderboardId);
        }
        final List<LeaderboardScore> ranked = leaderboard.ranked();
        final int size = pageSize(maxResults);
        int start = Math.min(page.start, ranked.size());
        int end = Math.min(page.end, ranked.size());
        if (pageDirection == PAGE_DIRECTION_NEXT) {
            end = Math.min(ranked.size(), end + size);
        } else if (pageDirection == PAGE_DIRECTION_PREV) {
            start = Math.max(0, start - size);
        } else {
            return error(CommonStatusCodes.DEVELOPER_ERROR, "Unknown page direction " + pageDirection);
        }
        return page(page.leaderboardId, ranked, start, end);
    }

    private static LeaderboardScoreBuffer page(String leaderboardId, List<LeaderboardScore> ranked, int start, int end) {
        final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(new ArrayList<>(ranked.subList(start, end)));
        pages.put(buffer, new Page(leaderboardId, start, end));
        return buffer;
    }

    private static ApiException unknownLeaderboard(String leaderboardId) {
        return error(CommonStatusCodes.DEVELOPER_ERROR, "Unknown leaderboard " + leaderboardId);
    }

    private static int pageSize(int maxResults) {
        return Math.max(1, Math.min(MAX_PAGE_SIZE, maxResults));
    }

    private static String checkId(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Id cannot be empty.");
        }
        return id;
    }

    private static int checkState(int state) {
        if (state != Achievement.STATE_UNLOCKED && state != Achievement.STATE_REVEALED && state != Achievement.STATE_HIDDEN) {
            throw new IllegalArgumentException("Unknown achievement state: " + state);
        }
        return state;
    }

    /** 1 gives "1st", 2 "2nd", 3 "3rd", 11 "11th", 22 "22nd". */
    private static String ordinal(long rank) {
        final long lastTwo = rank % 100;
        final String suffix;
        if (lastTwo >= 11 && lastTwo <= 13) {
            suffix = "th";
        } else if (rank % 10 == 1) {
            suffix = "st";
        } else if (rank % 10 == 2) {
            suffix = "nd";
        } else if (rank % 10 == 3) {
            suffix = "rd";
        } else {
            suffix = "th";
        }
        return rank + suffix;
    }

    private static final class AchievementRecord {
        final String id;
        final String name;
        final String description;
        final int type;
        int state;
        int currentSteps;
        final int totalSteps;

        AchievementRecord(String id, String name, String description, int type, int state, int currentSteps, int totalSteps) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.state = state;
            this.currentSteps = currentSteps;
            this.totalSteps = totalSteps;
        }

        /** Progress reveals a hidden achievement; all the steps unlock it. */
        void setSteps(int steps) {
            currentSteps = steps;
            if (currentSteps >= totalSteps) {
                state = Achievement.STATE_UNLOCKED;
            } else if (currentSteps > 0 && state == Achievement.STATE_HIDDEN) {
                state = Achievement.STATE_REVEALED;
            }
        }

        Achievement snapshot() {
            return new AchievementSnapshot(id, name, description, type, state, currentSteps, totalSteps);
        }
    }

    /**
     * Holds only id, name, description, type, state and steps; the library's Achievement also
     * reports images, XP value and last-updated time, which this snapshot does not carry.
     */
    private static final class AchievementSnapshot implements Achievement {
        private final String id;
        private final String name;
        private final String description;
        private final int type;
        private final int state;
        private final int currentSteps;
        private final int totalSteps;

        AchievementSnapshot(String id, String name, String description, int type, int state, int currentSteps, int totalSteps) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.state = state;
            this.currentSteps = currentSteps;
            this.totalSteps = totalSteps;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getState() {
            return state;
        }

        /** Only incremental achievements have steps; asking a standard one is an error. */
        @Override
        public int getCurrentSteps() {
            checkIncremental();
            return currentSteps;
        }

        @Override
        public int getTotalSteps() {
            checkIncremental();
            return totalSteps;
        }

        private void checkIncremental() {
            if (type != TYPE_INCREMENTAL) {
                throw new IllegalStateException("Achievement is not incremental");
            }
        }
    }

    private static final class ScoreRecord {
        final String playerId;
        final String playerName;
        final long score;
        /** Earlier scores rank first among equal ones. */
        final long order;

        ScoreRecord(String playerId, String playerName, long score, long order) {
            this.playerId = playerId;
            this.playerName = playerName;
            this.score = score;
            this.order = order;
        }
    }

    private static final class LeaderboardRecord {
        final String id;
        final String displayName;
        final int scoreOrder;
        final Map<String, ScoreRecord> scores = new LinkedHashMap<>();

        LeaderboardRecord(String id, String displayName, int scoreOrder) {
            this.id = id;
            this.displayName = displayName;
            this.scoreOrder = scoreOrder;
        }

        boolean isBetter(long score, long than) {
            return scoreOrder == SCORE_ORDER_LARGER_IS_BETTER ? score > than : score < than;
        }

        void submit(String playerId, String playerName, long score) {
            final ScoreRecord current = scores.get(playerId);
            if (current == null || isBetter(score, current.score)) {
                scores.put(playerId, new ScoreRecord(playerId, playerName, score, ++scoreCounter));
            }
        }

        /** All scores best first; equal scores share a rank (1, 1, 3). */
        List<LeaderboardScore> ranked() {
            final List<ScoreRecord> sorted = new ArrayList<>(scores.values());
            Collections.sort(sorted, (a, b) -> {
                if (a.score != b.score) {
                    return isBetter(a.score, b.score) ? -1 : 1;
                }
                return Long.compare(a.order, b.order);
            });
            // Display scores use plain integer grouping in the default locale and ignore any score
            // format, such as time or currency, that a Play Games leaderboard can be set up with.
            final NumberFormat format = NumberFormat.getIntegerInstance();
            final List<LeaderboardScore> ranked = new ArrayList<>(sorted.size());
            long rank = 0;
            for (int i = 0; i < sorted.size(); i++) {
                final ScoreRecord record = sorted.get(i);
                if (i == 0 || record.score != sorted.get(i - 1).score) {
                    rank = i + 1;
                }
                ranked.add(new ScoreSnapshot(record.playerId, rank, ordinal(rank), record.score,
                        format.format(record.score)));
            }
            return ranked;
        }
    }

    /**
     * Has no icon and no per-span variants, which the library's Leaderboard lists; here scores do
     * not depend on the span.
     */
    private static final class LeaderboardSnapshot implements Leaderboard {
        private final String id;
        private final String displayName;
        private final int scoreOrder;

        LeaderboardSnapshot(String id, String displayName, int scoreOrder) {
            this.id = id;
            this.displayName = displayName;
            this.scoreOrder = scoreOrder;
        }

        @Override
        public String getLeaderboardId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public int getScoreOrder() {
            return scoreOrder;
        }
    }

    /**
     * Has no score holder, timestamp or score tag, which the library's LeaderboardScore reports.
     */
    private static final class ScoreSnapshot implements LeaderboardScore {
        final String playerId;
        private final long rank;
        private final String displayRank;
        private final long rawScore;
        private final String displayScore;

        ScoreSnapshot(String playerId, long rank, String displayRank, long rawScore, String displayScore) {
            this.playerId = playerId;
            this.rank = rank;
            this.displayRank = displayRank;
            this.rawScore = rawScore;
            this.displayScore = displayScore;
        }

        @Override
        public long getRank() {
            return rank;
        }

        @Override
        public String getDisplayRank() {
            return displayRank;
        }

        @Override
        public long getRawScore() {
            return rawScore;
        }

        @Override
        public String getDisplayScore() {
            return displayScore;
        }
    }

    /**
     * Only the id, name and two images; the library's Player also reports a title, level info and
     * more.
     */
    private static final class PlayerSnapshot implements Player {
        private final String playerId;
        private final String displayName;
        private final Uri iconImageUri;
        private final Uri hiResImageUri;

        PlayerSnapshot(String playerId, String displayName, Uri iconImageUri, Uri hiResImageUri) {
            this.playerId = playerId;
            this.displayName = displayName;
            this.iconImageUri = iconImageUri;
            this.hiResImageUri = hiResImageUri;
        }

        @Override
        public String getPlayerId() {
            return playerId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Uri getIconImageUri() {
            return iconImageUri;
        }

        @Override
        public Uri getHiResImageUri() {
            return hiResImageUri;
        }
    }

    /** Which ranks [start, end) of which leaderboard a score buffer shows. */
    private static final class Page {
        final String leaderboardId;
        final int start;
        final int end;

        Page(String leaderboardId, int start, int end) {
            this.leaderboardId = leaderboardId;
            this.start = start;
            this.end = end;
        }
    }
}
