/*
 * Intermediate activity that starts a target intent for a result and reports the outcome through a
 * ResultReceiver, so a caller gets the result without handling onActivityResult itself.
 * startIntentForResult packs the target intent and the receiver into the extras; onStart unpacks
 * them and starts the target once, and onActivityResult sends the returned data back with
 * RESULT_OK before finishing. If either extra is missing, the activity finishes with RESULT_ERROR
 * instead.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;

public class ResultReceiverActivity extends Activity
{
    public static final String RESULT = "ACTIVITY_RESULT";

    /**
     * These values are equal to Activity.RESULT_CANCELED (0) and Activity.RESULT_OK (-1).
     */
    public static final int RESULT_ERROR = 0;
    public static final int RESULT_OK = -1;

    private static final int REQUEST_CODE = 9001;
    private static final String DST_INTENT = "DST_INTENT";
    private static final String SRC_RESULT = "SRC_RESULT";
    private static final String TARGET_STARTED = "TARGET_STARTED";
    private ResultReceiver resultReceiver;
    /**
     * True once the target has been launched; it is saved in the instance state so that a
     * recreated activity does not launch the target a second time.
     */
    private boolean targetStarted;

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver receiver) {
        Intent receiverIntent = new Intent(activity, ResultReceiverActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable(DST_INTENT, intent);
        bundle.putParcelable(SRC_RESULT, receiver);
        receiverIntent.putExtras(bundle);
        // This activity is started with startActivity, not for a result; the outcome reaches the
        // caller only through the receiver.
        activity.startActivity(receiverIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        targetStarted = savedInstanceState != null && savedInstanceState.getBoolean(TARGET_STARTED);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TARGET_STARTED, targetStarted);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        resultReceiver = extras.getParcelable(SRC_RESULT);
        if (null == resultReceiver) {
            closeWithError("receiver no set!!!");
            return;
        }

        Intent intent = extras.getParcelable(DST_INTENT);
        if (null == intent) {
            closeWithError("destination intent no set!!!");
            return;
        }

        // onStart runs again each time the activity comes back to the foreground; the target is
        // only started once, and that is kept across recreation.
        if (!targetStarted) {
            targetStarted = true;
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever result code the target returns, cancel included, is reported as RESULT_OK; the
        // target's data, which may be null, travels in the bundle under RESULT.
        if (requestCode == REQUEST_CODE) {
            close(data);
        }
    }

    private void closeWithError(String error)
    {
        MRGSLog.d("ResultReceiverActivity failed: " + error);
        // The receiver is null when its own extra was missing, and then the error is only logged.
        if (null != resultReceiver) {
            resultReceiver.send(RESULT_ERROR, new Bundle());
        }
        finish();
    }

    private void close(Intent data)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RESULT, data);

        resultReceiver.send(RESULT_OK, bundle);
        finish();
    }
}
