package games.my.mrgs.notifications;

/**
 * Told whether the app may post notifications, after a permission request or a check.
 */
public interface MRGSNotificationPermissionListener {

    /**
     * @param isGranted true when notifications may be posted
     */
    void onGrandNotificationsResult(boolean isGranted);
}
