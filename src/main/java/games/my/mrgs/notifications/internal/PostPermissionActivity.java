/*
 * Runs the post-notifications permission request as a short-lived activity. start launches it with
 * a PostPermissionResultReceiver in the extras, and onCreate either answers at once on older
 * Android or asks the system. The answer then arrives through onRequestPermissionsResult or,
 * failing that, through onDestroy. Every path ends in answer, which sends one result and finishes
 * the activity.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.utils.Utils;

/**
 * A screen without a window of its own that shows the system's post-notifications permission
 * dialog (Android 13 and later), hands the answer to the PostPermissionResultReceiver it was
 * started with and finishes. It notes in the user defaults that the dialog was shown
 * ("post_notification_request_was_show"), which the center's settings read.
 */
public class PostPermissionActivity extends Activity {

    private static final String EXTRA_RESULT_RECEIVER = "games.my.mrgs.notifications.post_permission_result_receiver";
    private static final String REQUEST_SHOWN_KEY = "post_notification_request_was_show";
    /**
     * Checked in onRequestPermissionsResult, so results of any other request are ignored.
     */
    private static final int REQUEST_CODE = 0x4d52;

    @Nullable
    private ResultReceiver resultReceiver;

    /**
     * Guards answer, so the receiver gets a single result even when both
     * onRequestPermissionsResult and onDestroy reach it.
     */
    private boolean answered;

    /**
     * Starts the request from activity; the answer goes to receiver.
     */
    static void start(@NonNull Activity activity, @NonNull PostPermissionResultReceiver receiver) {
        final Intent intent = new Intent(activity, PostPermissionActivity.class);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        activity.startActivity(intent);
    }

    @Override
    @SuppressWarnings("deprecation") // getParcelableExtra(String, Class) exists from API 33 only
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the activity is started without the extra; answer then only finishes.
        resultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        // Before API 33 there is no runtime request for this permission, so the current state is
        // the answer and no dialog is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            answer(Utils.isPostNotificationsGranted(this));
            return;
        }
        // A saved state means the activity was recreated while the dialog was open; asking again
        // would show a second dialog.
        if (savedInstanceState == null) {
            MRGSLog.d("PostPermissionActivity requests " + Manifest.permission.POST_NOTIFICATIONS);
            // Marked before the request, so the flag is set even if the activity ends before an
            // answer comes.
            MRGS.setUserDefaults(REQUEST_SHOWN_KEY, true);
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An empty result, which the system gives when the request is interrupted, counts as
        // denied.
        answer(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onDestroy() {
        // Closed without an answer (e.g. the dialog was dismissed with the screen): the current
        // state is the answer.
        if (!answered && !isChangingConfigurations()) {
            // Skipped while the activity is being recreated, since the new instance still waits
            // for the dialog's result.
            answer(Utils.isPostNotificationsGranted(this));
        }
        super.onDestroy();
    }

    private void answer(boolean granted) {
        if (answered) {
            return;
        }
        answered = true;
        if (resultReceiver != null) {
            resultReceiver.send(granted ? PostPermissionResultReceiver.RESULT_GRANTED : PostPermissionResultReceiver.RESULT_DENIED, null);
        }
        // answer may run from onDestroy, when the activity is already finishing, so finish is not
        // called a second time.
        if (!isFinishing()) {
            finish();
        }
    }
}
