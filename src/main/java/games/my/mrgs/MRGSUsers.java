/*
 * Keeps the current user id as one string in the MRGS user defaults, where an empty string means
 * no user; the synchronized methods serialize reads and writes of that key within the process.
 * markUserAsCheater builds a report request for MRGSTransferManager's buffer with the current id
 * attached.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user: its id is kept in the MRGS user defaults, so it survives restarts until
 * the user logs out.
 */
public final class MRGSUsers {

    private static final String CURRENT_USER_ID_KEY = "MRGSCurrentUserId";
    private static final String ACTION_MARK_CHEATER = "MarkUserAsCheater";

    /**
     * Eager singleton; the state lives in the user defaults, not in this object.
     */
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    private MRGSUsers() {
    }

    /**
     * An empty or null id leaves no current user, the same as logoutCurrentUser.
     */
    public synchronized void setUserId(String userId) {
        MRGSLog.d("MRGSUsers#setUserId: " + userId);
        // Null is stored as the empty string, the same value logout writes, so getCurrentUserId
        // answers null afterwards.
        MRGS.setUserDefaults(CURRENT_USER_ID_KEY, userId == null ? "" : userId);
    }

    /**
     * Returns null when no user is set.
     */
    public synchronized String getCurrentUserId() {
        final String userId = MRGS.getUserDefaults(CURRENT_USER_ID_KEY, null);
        return userId == null || userId.isEmpty() ? null : userId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(getCurrentUserId());
    }

    public synchronized void logoutCurrentUser() {
        MRGSLog.d("MRGSUsers#logoutCurrentUser: " + getCurrentUserId());
        MRGS.setUserDefaults(CURRENT_USER_ID_KEY, "");
    }

    public void markUserAsCheater(int checks, int passed) {
        markUserAsCheater(checks, passed, null);
    }

    /**
     * Reports the current user as a cheater: of the given number of anti-cheat checks, only
     * passed succeeded.
     */
    public void markUserAsCheater(int checks, int passed, String reason) {
        final MRGSMap post = new MRGSMap();
        // With no user, the id is sent empty and the report is still queued; there is no
        // initialization check on this path.
        post.put(MRGSDefine.J_USER_ID, getCurrentUserIdOptional().orElse(""));
        post.put("checks", checks);
        post.put("passed", passed);
        // An empty reason is treated like null, and the key is left out.
        if (reason != null && !reason.isEmpty()) {
            post.put("reason", reason);
        }
        final MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap(MRGSDefine.J_ACTION, ACTION_MARK_CHEATER));
        request.put(MRGSDefine.J_POST, post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
