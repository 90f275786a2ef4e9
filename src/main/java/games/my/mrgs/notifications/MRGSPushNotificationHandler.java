/*
 * Keeps the process-wide delegate for server notifications in a volatile static field, and defines
 * the callback interfaces together with the three wrappers the notification center holds. Each
 * wrapper forwards calls to whatever target is set on it. While no target is set, it keeps some
 * events (local taps, group taps, the latest permission result) and replays them when setDelegate
 * or setListener is called. Every wrapper reads and changes its fields under its own lock, but
 * calls the game's target only after releasing that lock, so the game's code never runs while the
 * lock is held.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the delegate for server (remote) notifications, and the listener and delegate types of
 * the notification center together with the wrappers the center keeps them in.
 */
public final class MRGSPushNotificationHandler {

    /**
     * volatile so that a delegate set on one thread is seen by reads on other threads, such as the
     * click handler activity's.
     */
    private static volatile MRGSPushNotificationDelegate delegate;

    /**
     * Never instantiated; everything here is reached statically.
     */
    private MRGSPushNotificationHandler() {
    }

    /**
     * The delegate for server notifications, or null when none is set.
     */
    @Nullable
    public static MRGSPushNotificationDelegate getDelegate() {
        return delegate;
    }

    /**
     * null clears the delegate. Unlike the wrappers below, nothing is kept here: a server tap that
     * comes while no delegate is set is only logged by the click handler activity.
     */
    public static void setDelegate(@Nullable MRGSPushNotificationDelegate delegate) {
        MRGSPushNotificationHandler.delegate = delegate;
    }

    /**
     * Told when a notification arrives and when the user taps one.
     */
    public interface MRGSPushNotificationDelegate {

        /**
         * A notification arrived (it may or may not be shown).
         *
         * @param payload the game's own data of the notification, empty when there is none
         * @param isLocal true for a local notification, false for a server one
         */
        void receivedNotification(int notificationId, String title, String message, MRGSMap payload, boolean isLocal);

        /**
         * The user tapped the notification.
         */
        void clickOnNotification(int notificationId, String title, String message, MRGSMap payload, boolean isLocal);
    }

    /**
     * Told when the user taps the notification that stands for a group of local notifications.
     */
    public interface MRGSPushNotificationGroupDelegate {

        /**
         * @param groupId  the group's id
         * @param payloads the game's own data of each notification in the group, in arrival order
         */
        void clickOnNotificationGroup(int groupId, @NonNull List<MRGSMap> payloads);
    }

    /**
     * Decides whether a notification that is about to be shown is shown.
     */
    public interface OnShouldShowNotificationListener {

        /**
         * @param notification      what would be shown
         * @param showOnlyActiveApp the flag the notification is checked with: true for server
         *                          notifications, false for local ones
         * @return true to show it
         */
        boolean onShouldShowNotification(@NonNull MRGSPushNotification notification, boolean showOnlyActiveApp);
    }

    /**
     * The center's local delegate: hands calls to the delegate set on it. A tap made while no
     * delegate is set is kept (in order) and handed to the next delegate set, so a tap that opened
     * the app is not lost before the game sets its delegate; an arrival with no delegate is only
     * logged, since it is no longer news when a delegate comes.
     */
    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationDelegate {

        /**
         * Holds only taps, oldest first, and is guarded by this wrapper's lock.
         */
        private final List<Call> pending = new ArrayList<>();

        @Nullable
        private MRGSPushNotificationDelegate delegate;

        /**
         * Swaps the target and drains the kept taps under the lock, then replays them outside it
         * in order. For example, with two taps kept, setDelegate(d) calls d.clickOnNotification
         * twice, oldest first. Setting null leaves the kept taps in place for a later delegate.
         */
        public void setDelegate(@Nullable MRGSPushNotificationDelegate delegate) {
            final List<Call> calls;
            synchronized (this) {
                this.delegate = delegate;
                if (delegate == null || pending.isEmpty()) {
                    return;
                }
                // Copying and then clearing means a tap that comes during the replay goes straight
                // to the new delegate, instead of into a list that is being walked.
                calls = new ArrayList<>(pending);
                pending.clear();
            }
            MRGSLog.d("MRGSPushNotificationDelegate gets " + calls.size() + " kept call(s)");
            for (Call call : calls) {
                // Uses the parameter rather than the field, so a setDelegate call on another
                // thread does not redirect this replay.
                call.deliver(delegate);
            }
        }

        @Override
        public void receivedNotification(int notificationId, String title, String message, MRGSMap payload, boolean isLocal) {
            // Both callbacks become a Call; the first constructor argument tells deliver which
            // method to call later.
            handle(new Call(false, notificationId, title, message, payload, isLocal));
        }

        @Override
        public void clickOnNotification(int notificationId, String title, String message, MRGSMap payload, boolean isLocal) {
            handle(new Call(true, notificationId, title, message, payload, isLocal));
        }

        private void handle(@NonNull Call call) {
            final MRGSPushNotificationDelegate target;
            synchronized (this) {
                target = delegate;
                if (target == null) {
                    if (call.click) {
                        pending.add(call);
                        MRGSLog.d("MRGSPushNotificationDelegate not set, tap on " + call.notificationId + " kept");
                    } else {
                        MRGSLog.d("MRGSPushNotificationDelegate not set, notification " + call.notificationId + " not reported");
                    }
                    return;
                }
            }
            // Calls the delegate read under the lock, even if setDelegate replaced it in the
            // meantime.
            call.deliver(target);
        }

        /**
         * Stores the arguments of one delegate call so it can be replayed later. The payload is
         * kept as the same object that was passed in.
         */
        private static final class Call {
            private final boolean click;
            private final int notificationId;
            private final String title;
            private final String message;
            private final MRGSMap payload;
            private final boolean isLocal;

            Call(boolean click, int notificationId, String title, String message, MRGSMap payload, boolean isLocal) {
                this.click = click;
                this.notificationId = notificationId;
                this.title = title;
                this.message = message;
                this.payload = payload;
                this.isLocal = isLocal;
            }

            void deliver(@NonNull MRGSPushNotificationDelegate delegate) {
                if (click) {
                    delegate.clickOnNotification(notificationId, title, message, payload, isLocal);
                } else {
                    delegate.receivedNotification(notificationId, title, message, payload, isLocal);
                }
            }
        }
    }

    /**
     * The center's group delegate: hands taps to the delegate set on it; taps made while none is
     * set are kept in order for the next one.
     */
    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationGroupDelegate {

        /**
         * pendingGroupIds and pendingPayloads run in parallel: entry i of one belongs with entry i
         * of the other. They are always added to and cleared together under the lock.
         */
        private final List<Integer> pendingGroupIds = new ArrayList<>();

        private final List<List<MRGSMap>> pendingPayloads = new ArrayList<>();

        @Nullable
        private MRGSPushNotificationGroupDelegate delegate;

        /**
         * Uses the same drain-and-replay pattern as the local delegate wrapper. Group taps are
         * replayed oldest first, each with the payload list it came with.
         */
        public void setDelegate(@Nullable MRGSPushNotificationGroupDelegate delegate) {
            final List<Integer> groupIds;
            final List<List<MRGSMap>> payloads;
            synchronized (this) {
                this.delegate = delegate;
                if (delegate == null || pendingGroupIds.isEmpty()) {
                    return;
                }
                groupIds = new ArrayList<>(pendingGroupIds);
                payloads = new ArrayList<>(pendingPayloads);
                pendingGroupIds.clear();
                pendingPayloads.clear();
            }
            for (int i = 0; i < groupIds.size(); i++) {
                delegate.clickOnNotificationGroup(groupIds.get(i), payloads.get(i));
            }
        }

        @Override
        public void clickOnNotificationGroup(int groupId, @NonNull List<MRGSMap> payloads) {
            final MRGSPushNotificationGroupDelegate target;
            synchronized (this) {
                target = delegate;
                if (target == null) {
                    pendingGroupIds.add(groupId);
                    // The payload list is kept as passed in, not copied.
                    pendingPayloads.add(payloads);
                    MRGSLog.d("MRGSPushNotificationGroupDelegate not set, tap on group " + groupId + " kept");
                    return;
                }
            }
            target.clickOnNotificationGroup(groupId, payloads);
        }
    }

    /**
     * The center's permission listener: hands results to the listener set on it. A result that
     * comes while none is set is kept (only the latest) and handed to the next listener set.
     */
    public static class MRGSNotificationPermissionListenerWrapper implements MRGSNotificationPermissionListener {

        @Nullable
        private MRGSNotificationPermissionListener listener;

        /**
         * null means no result is kept. Each result that comes with no listener set overwrites the
         * previous one, so false and then true hands the next listener only true.
         */
        @Nullable
        private Boolean pendingResult;

        /**
         * The kept result is handed over once and then cleared, so a second listener set later
         * does not get it again.
         */
        public void setListener(@Nullable MRGSNotificationPermissionListener listener) {
            final Boolean result;
            synchronized (this) {
                this.listener = listener;
                if (listener == null || pendingResult == null) {
                    return;
                }
                result = pendingResult;
                pendingResult = null;
            }
            listener.onGrandNotificationsResult(result);
        }

        @Override
        public void onGrandNotificationsResult(boolean isGranted) {
            final MRGSNotificationPermissionListener target;
            synchronized (this) {
                target = listener;
                if (target == null) {
                    pendingResult = isGranted;
                    return;
                }
            }
            target.onGrandNotificationsResult(isGranted);
        }
    }
}
