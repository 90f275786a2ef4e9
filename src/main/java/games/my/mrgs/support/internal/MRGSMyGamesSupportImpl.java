/*
 * Implements both support calls the same way: each callback is parked in a map under a fresh id
 * from one shared counter and answered later through MRGSThreadUtil.runOnUiThread. A ticket check
 * carries its id in the request's sending parameters. The module's delegate passes the reply back,
 * and takeTicketCallback removes the callback by that id. A widget show carries its id in the
 * activity's intent, and the activity's onDestroy hands it back through onWidgetClosed. Because
 * callbacks are removed when answered, each one runs at most once, and replies for unknown ids are
 * dropped.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ticket check goes to the SDK's server as the pub/api.php action SupportCheckTickets with the
 * current user's id; MRGSMyGamesSupportModule hands the reply back here. The widget is the page
 * pub/supportWidget.php of the SDK's host, shown by MRGSMyGamesSupportActivity. Each pending call
 * is kept under its own id until its answer comes.
 */
public final class MRGSMyGamesSupportImpl extends MRGSMyGamesSupport {

    /**
     * The reply: {"action": "SupportCheckTickets", "status": 200, "response": {"unread": count}},
     * or an "errorText" and no "response" when the server cannot count.
     */
    static final String ACTION_CHECK_TICKETS = "SupportCheckTickets";
    static final String J_UNREAD = "unread";
    static final String WIDGET_PATH = "pub/supportWidget.php";

    /**
     * Error codes carried by the MRGSError given to callbacks; ERROR_PAGE is also used by the
     * activity.
     */
    static final int ERROR_NOT_INITIALIZED = 1;
    static final int ERROR_NO_USER = 2;
    static final int ERROR_SERVER = 3;
    static final int ERROR_NO_ACTIVITY = 4;
    static final int ERROR_PAGE = 5;

    /**
     * Key for the call id in the sending parameters, read back from the request map in
     * takeTicketCallback.
     */
    private static final String REQUEST_ID = "SUPPORT_REQUEST_ID";

    /**
     * One counter serves both maps. incrementAndGet makes the first id 1 and keeps ids unique
     * across threads.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Concurrent maps, so entries can be added and removed from different threads without extra
     * locking.
     */
    private final Map<Integer, BiConsumer<Integer, MRGSError>> ticketCallbacks = new ConcurrentHashMap<>();
    private final Map<Integer, Consumer<MRGSError>> widgetCallbacks = new ConcurrentHashMap<>();

    public MRGSMyGamesSupportImpl() {
    }

    @Override
    public void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback) {
        final MRGService service = MRGService.getInstance();
        // Each early failure is answered through the same UI-thread path as a real reply, with a
        // count of 0.
        if (service == null || !service.isInitialized()) {
            answerTickets(callback, 0, new MRGSError(ERROR_NOT_INITIALIZED, "MRGService is not initialized"));
            return;
        }
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (userId == null) {
            answerTickets(callback, 0, new MRGSError(ERROR_NO_USER, "No current user to check tickets of"));
            return;
        }
        final int id = ids.incrementAndGet();
        // The callback is stored before the request is queued, so even a fast reply finds it.
        ticketCallbacks.put(id, callback);
        MRGSLog.d("MRGSMyGamesSupport#checkTickets for user " + userId);
        MRGSTransferManager.addToSendingBuffer(new CheckTicketsRequest(id, userId));
    }

    /**
     * The server's reply to a ticket check (MRGSMyGamesSupportModule).
     */
    void onTicketsAnswered(String response, MRGSMap request) {
        final BiConsumer<Integer, MRGSError> callback = takeTicketCallback(request);
        if (callback == null) {
            return;
        }
        JSONObject reply = null;
        try {
            // A null or malformed response is logged and then treated like a reply without a
            // count.
            reply = new JSONObject(response);
        } catch (JSONException | NullPointerException e) {
            MRGSLog.error("MRGSMyGamesSupport#checkTickets reply cannot be read: " + response);
        }
        final JSONObject answer = reply == null ? null : reply.optJSONObject(MRGSDefine.J_RESPONSE);
        // The count must be a JSON number; a string or a missing value falls to the error path. A
        // negative count is reported as 0, so -3 gives 0.
        if (answer != null && answer.opt(J_UNREAD) instanceof Number) {
            answerTickets(callback, Math.max(0, answer.optInt(J_UNREAD)), null);
            return;
        }
        // The server's errorText is passed on when present; otherwise the raw response text
        // becomes the message.
        final String text = reply != null && reply.has(MRGSDefine.J_ERROR_TEXT)
                ? reply.optString(MRGSDefine.J_ERROR_TEXT)
                : "invalid response: " + response;
        MRGSLog.error("MRGSMyGamesSupport#checkTickets failed: " + text);
        answerTickets(callback, 0, new MRGSError(ERROR_SERVER, text));
    }

    /**
     * The ticket check did not reach the server or got an HTTP error (MRGSMyGamesSupportModule).
     */
    void onTicketsFailed(String error, MRGSMap request) {
        final BiConsumer<Integer, MRGSError> callback = takeTicketCallback(request);
        if (callback != null) {
            answerTickets(callback, 0, new MRGSError(ERROR_SERVER, error));
        }
    }

    @Nullable
    private BiConsumer<Integer, MRGSError> takeTicketCallback(MRGSMap request) {
        final Object id = request == null ? null : request.getFromPath(MRGSDefine.J_SENDING_PARAMS, REQUEST_ID);
        // An id that is not an Integer, or one already removed, gives null, and the reply is
        // dropped.
        return id instanceof Integer ? ticketCallbacks.remove(id) : null;
    }

    private static void answerTickets(final BiConsumer<Integer, MRGSError> callback, final int count,
                                      @Nullable final MRGSError error) {
        // All ticket answers pass through here, so callers always receive them via
        // MRGSThreadUtil.runOnUiThread.
        MRGSThreadUtil.runOnUiThread(() -> callback.accept(count, error));
    }

    @Override
    public void show(@Nullable final Activity activity,
                     @NonNull final MRGSMyGamesSupportWidgetConfig config,
                     @NonNull final Consumer<MRGSError> callback) {
        final MRGService service = MRGService.getInstance();
        if (service == null || !service.isInitialized()) {
            answerWidget(callback, new MRGSError(ERROR_NOT_INITIALIZED, "MRGService is not initialized"));
            return;
        }
        // A null or finishing activity cannot start the widget, so the callback is answered at
        // once.
        if (activity == null || activity.isFinishing()) {
            answerWidget(callback, new MRGSError(ERROR_NO_ACTIVITY, "No activity to show the support widget over"));
            return;
        }
        // The cast relies on the initialized service being MRGServiceImpl, which supplies the
        // host.
        final String url = widgetUrl((MRGServiceImpl) service, config.getPage());
        MRGSLog.d("MRGSMyGamesSupport#show " + url);
        final int id = ids.incrementAndGet();
        // Registered before the activity starts, so its onDestroy can always find the callback.
        widgetCallbacks.put(id, callback);
        // startActivity is run on the UI thread. The id travels in the intent and comes back
        // through onWidgetClosed.
        MRGSThreadUtil.runOnUiThread(() -> activity.startActivity(new Intent(activity, MRGSMyGamesSupportActivity.class)
                .putExtra(MRGSMyGamesSupportActivity.EXTRA_URL, url)
                .putExtra(MRGSMyGamesSupportActivity.EXTRA_CALLBACK_ID, id)));
    }

    /**
     * {SDK host}pub/supportWidget.php?appId=..&userId=..&lang=..&page=.., userId empty without a
     * current user and page empty for the main page.
     */
    private static String widgetUrl(MRGServiceImpl service, @Nullable MRGSMyGamesSupportWidgetPage page) {
        // The user id is read fresh on each call, and Uri.Builder percent-encodes each value, so a
        // category path keeps its slash encoded inside the page parameter.
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        return Uri.parse(service.getHost().getMRGSHost() + WIDGET_PATH).buildUpon()
                .appendQueryParameter("appId", MRGSApplication.getInstance().getAppId())
                .appendQueryParameter(MRGSDefine.J_USER_ID, userId == null ? "" : userId)
                .appendQueryParameter("lang", MRGSDevice.getInstance().getLanguage())
                .appendQueryParameter("page", page == null ? "" : page.getPath())
                .build()
                .toString();
    }

    /**
     * The widget with this id closed: null when the user closed it, the error when its page did
     * not load (MRGSMyGamesSupportActivity).
     */
    void onWidgetClosed(int id, @Nullable MRGSError error) {
        // remove makes the answer one-shot: a second close with the same id, or the default id 0,
        // finds nothing.
        final Consumer<MRGSError> callback = widgetCallbacks.remove(id);
        if (callback != null) {
            answerWidget(callback, error);
        }
    }

    private static void answerWidget(final Consumer<MRGSError> callback, @Nullable final MRGSError error) {
        MRGSThreadUtil.runOnUiThread(() -> callback.accept(error));
    }

    /**
     * GET action=SupportCheckTickets, POST {"userId": id}; the call's id stays on the client.
     */
    private static final class CheckTicketsRequest extends MRGSRequest {

        CheckTicketsRequest(int id, String userId) {
            mGet.put(MRGSDefine.J_ACTION, ACTION_CHECK_TICKETS);
            mPost.put(MRGSDefine.J_USER_ID, userId);
            mSendingParams.put(REQUEST_ID, id);
        }
    }
}
